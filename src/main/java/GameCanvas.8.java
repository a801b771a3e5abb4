import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static int screenWidth;            // 屏幕宽度
    public static int screenHeight;          // 屏幕高度
    public int index;
    public int subIndex;
    public int state = 0;
    public int nextState = 0;
    public boolean paused2 = false;
    public int pendingKey = 0;
    public int currentLevel;
    public short playerX;
    public short playerY;
    public byte[] itemFlags;
    public short[][] unitStats;
    public int[] characterExp;
    public short[][] itemCounts;
    public byte flag;
    public short loadPhase;
    public String dialogText;
    public Image backgroundImage;
    public Image backgroundImage2;

    private boolean saveProgress()
    {
        //保存进度
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // Format must stay in step with loadProgress: level and position as single bytes, per
            // unit its stats then exp, item counts, then item flags. These are cut to the low 8
            // bits and read back unsigned, so they round-trip in 0..255.
            dataOutputStream.writeByte(this.currentLevel);
            dataOutputStream.writeByte(this.playerX);
            dataOutputStream.writeByte(this.playerY);

            for(this.index = 0; this.index < this.unitStats.length; this.index++)
            {
                // Every row is assumed to be as long as row 0.
                for (this.subIndex = 0; subIndex < this.unitStats[0].length; subIndex++)
                {
                    dataOutputStream.writeShort(unitStats[index][subIndex]);
                }
                dataOutputStream.writeInt(characterExp[index]);
            }
            for(this.index = 0; this.index < this.itemCounts.length; this.index++)
            {
                dataOutputStream.writeShort(this.itemCounts[this.index][0]);
                // Only entries after index 45 carry a second count. loadProgress uses the same
                // test, so changing it on one side misreads every byte after it.
                if(this.index > 45)	dataOutputStream.writeShort(this.itemCounts[this.index][1]);
            }
            for(index = 0; index < this.itemFlags.length; index++)
            {
                dataOutputStream.writeByte(this.itemFlags[index]);
            }

            byte[] dataBuffer = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();

            RecordStore recordStore = RecordStore.openRecordStore("sunx_zsf", true);
            try
            {
                // An empty store gets its first record with id 1, so every later save overwrites
                // that single record.
                if (recordStore.getNumRecords() <= 0)
                {
                    recordStore.addRecord(dataBuffer, 0, dataBuffer.length);
                }
                else
                {
                    recordStore.setRecord(1, dataBuffer, 0, dataBuffer.length);
                }
            }
            finally
            {
                recordStore.closeRecordStore();
            }
            System.gc();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    //读取存档，成功返回1，没有存档或出错返回0
    private byte loadProgress()
    {
        try
        {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("sunx_zsf", true)).getNumRecords() > 0)
            {
                byte[] dataBuffer = recordStore.getRecord(1);
                recordStore.closeRecordStore();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(dataBuffer);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                this.currentLevel = dataInputStream.readUnsignedByte();
                this.playerX = (short) dataInputStream.readUnsignedByte();
                this.playerY = (short) dataInputStream.readUnsignedByte();

                for (this.index = 0; index < unitStats.length; index++)
                {
                    for (this.subIndex = 0; subIndex < this.unitStats[0].length; subIndex++)
                    {
                        this.unitStats[index][this.subIndex] = dataInputStream.readShort();
                    }
                    this.characterExp[this.index] = dataInputStream.readInt();
                }
                for (this.index = 0; index < this.itemCounts.length; index++)
                {
                    this.itemCounts[this.index][0] = dataInputStream.readShort();
                    if (this.index > 45)
                    {
                        this.itemCounts[this.index][1] = dataInputStream.readShort();
                    }
                }
                for (this.index = 0; index < this.itemFlags.length; index++)
                {
                    this.itemFlags[this.index] = dataInputStream.readByte();
                }

                dataInputStream.close();
                byteArrayInputStream.close();
                System.gc();
                this.loadPhase = 0;
                // Runs only after every field is read, because the loops above reuse index and
                // subIndex.
                this.loadLevel(currentLevel);
                return (byte)1;
            }
            else
            {
                recordStore.closeRecordStore();
                this.dialogText = "";
                this.showText("没有进度", -1);
                return (byte)0;
            }
        }
        catch(Exception e)
        {
            // A read error returns 0, as an empty store does. Fields read before the error keep
            // their new values.
            return (byte)0;
        }
    }

    // 从资源包中按名称取出图片，找不到时返回null
    private static Image loadImage(String name,String fileName)
    {
        Image image = null;
        DataInputStream dataInputStream = null;
        try
        {
            InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream(fileName);
            dataInputStream = new DataInputStream(inputStream);
            // Pack layout: 4 skipped bytes, an entry count byte, then per entry a name length
            // byte, the name, an int size and that many data bytes.
            dataInputStream.skipBytes(4);
            byte count = dataInputStream.readByte();
            byte[] fileNameInIoZip = null;
            int m = 0;
            int i;
            for (i = 0; i< count; i++)
            {
                int nameLength = dataInputStream.readByte();
                fileNameInIoZip = new byte[nameLength];
                dataInputStream.readFully(fileNameInIoZip, 0, fileNameInIoZip.length);
                String imageFileNamei = new String(fileNameInIoZip, "ISO8859_1");
                m = dataInputStream.readInt();
                if (imageFileNamei.equals(name))
                {
                    break;
                }
                // Skips a non-matching entry's data so the next name header is read.
                dataInputStream.skipBytes(m);
            }
            // The loop ran to the end without a match. A count above 127 reads as negative, so
            // nothing is found.
            if (i >= count)
            {
                return null;
            }
            byte[] byteArray = new byte[m];
            dataInputStream.readFully(byteArray,0,byteArray.length);
            image = Image.createImage(byteArray,0,byteArray.length);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (dataInputStream != null) dataInputStream.close();
            }
            catch (Exception e)
            {
            }
        }
        return image;
    }

    public final void keyPressed(int keyCode)
    {
        // Only the latest key is kept. A second press before it is handled replaces the first.
        pendingKey = keyCode;
    }

    public final void keyReleased(int keyCode)
    {
        // Releasing one of the four negative codes replaces pendingKey with 8888, but only in
        // state 2 with no nextState and not paused2.
        if(this.state == 2 && this.nextState == 0 && !paused2)
        {
            switch(keyCode)
            {
                case -1:
                case -2:
                case -3:
                case -4:
                    this.pendingKey = 8888;
                    break;
            }
        }
    }
}
