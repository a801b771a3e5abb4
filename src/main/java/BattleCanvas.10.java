import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends FullCanvas implements Runnable {

    public boolean running = true;

    public Player bgmPlayer;

    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX;
    public static int cameraY;
    public static int cursorTileX;
    public static int cursorTileY;

    public static boolean running2;

    /**
     * rowIndex, cameraY2 and aliveCount are shared scratch counters. loadLevel, loadStageLayout
     * and the save code all reuse them, so nothing may keep a value in them across those calls.
     */
    public int rowIndex;

    public int cameraY2;

    public int aliveCount;

    public int tileCount;

    public int currentIndex;

    public Image bgImage;
    public Image enemyImage;
    public Image guardImage;
    public Image frameImage;

    public Image bgImage2;

    public Image itemImage;

    public Image cursorImage3;

    public Image cursorImage4;

    public int gameState = 0;

    public int subState = 0;

    public boolean dialogOpen2 = false;

    /**
     * 8888 means "no key pending".
     */
    public int keyCode = 0;

    public int difficulty;

    public byte layoutRows = 0;
    public byte layoutCols = 0;
    public byte[][] layoutTiles;
    public byte[][] layoutFlags;

    public short mapWidth = 0;
    public short mapHeight = 0;

    public byte[][] saveMap = null;

    public byte[][] cellTypeMap = null;

    public byte[][] layerMap = null;

    public byte[] keyBuffer = new byte[5];

    public byte enemyKinds;

    public short alarmLevel = 0;

    public byte attackMode;

    public int tilesPerRow;

    public EventScript[] actors = null;

    public byte eventCount = 0;

    public short cameraCol;
    public short cameraRow;

    public byte offsetX;
    public byte offsetY;

    public byte actionFlag;
    public byte accessoryType;

    public byte[] flagBytes;

    public short[][] unitStats;
    public int[] counters;
    public short[][] itemCounts;
    public short[][] classStats;

    public int lastLeft;
    public int goldGained;

    public short[][] battleTable;

    public short enemyHp;

    /**
     * Also used as the 3-byte scratch for the map decoders, holding the last decoded triple that a
     * -2 run repeats.
     */
    public byte[] partyHp;

    public String messageText;

    public int messageIndex;
    public int messageSpeaker;

    public int fontSize;

    /**
     * Loads in two passes. With enemyHp at 0 the call only frees resources, records the level and
     * switches to state 2/3, so a later call with enemyHp 1 does the real load. The method ends by
     * setting enemyHp back to 0.
     */
    public final void loadLevel(int level)
    {
      if (this.enemyHp == 0)
      {
        releaseResources();
        this.difficulty = level;
        this.gameState = 2;
        this.subState = 3;
        this.enemyHp = 1;
        return;
      }
      if (level == 15)
      {
        this.gameState = 1;
        this.subState = 0;
        return;
      }
      if (level >= 11)
      {
        this.classStats[6][0] = 42;
        this.classStats[6][1] = 50;
        this.classStats[6][2] = 22;
        this.classStats[6][3] = 41;
        this.classStats[6][4] = 25;
        this.classStats[6][5] = 6;
        this.classStats[6][6] = 15;
        this.classStats[6][7] = 3;
        this.classStats[6][8] = 400;
        this.classStats[6][9] = 62;
        this.classStats[6][10] = 124;
      }
      if (this.bgImage == null)
      {
        try
        {
          this.bgImage = Image.createImage("/picmap.png");
        }
        catch (Exception ignored)
        {
        }
        this.tilesPerRow = (this.bgImage.getWidth() / 16);
      }
      DataInputStream stream = null;
      try
      {
        // Levels below 10 get a leading zero, so 7 reads "map07.dat" and 12 reads "map12.dat".
        // Without a leading slash the name is resolved relative to GameMidlet's class.
        String fileName = level < 10 ? new StringBuffer().append("map0").append(level).append(".dat").toString() : new StringBuffer().append("map").append(level).append(".dat").toString();
        InputStream resource = GameMidlet.instance.getClass().getResourceAsStream(fileName);
        stream = new DataInputStream(resource);
        this.mapWidth = stream.readByte();
        // Size bytes are read signed, so this maps them to 0..255. For example, byte -56 becomes
        // 200.
        if (this.mapWidth < 0)
          this.mapWidth = ((short)(256 + this.mapWidth));
        this.mapHeight = stream.readByte();
        if (this.mapHeight < 0)
          this.mapHeight = ((short)(256 + this.mapHeight));
        // Maps are indexed [x][y]: the outer loop walks the width.
        this.saveMap = new byte[this.mapWidth][this.mapHeight];
        this.cellTypeMap = new byte[this.mapWidth][this.mapHeight];
        this.layerMap = new byte[this.mapWidth][this.mapHeight];
        short s = 0;
        for (this.rowIndex = 0; this.rowIndex < this.mapWidth; this.rowIndex++)
        {
          for (this.cameraY2 = 0; this.cameraY2 < this.mapHeight; this.cameraY2++)
          {
            if (s > 0)
            {
              s = (short)(s - 1);
            }
            else
            {
              byte b = stream.readByte();
              // -2 starts a run that repeats the last cell
              if (b == -2)
              {
                s = stream.readShort();
                s = (short)(s - 1);
              }
              else
              {
                this.partyHp[0] = b;
                this.partyHp[1] = stream.readByte();
                this.partyHp[2] = stream.readByte();
              }
            }
            this.saveMap[this.rowIndex][this.cameraY2] = this.partyHp[0];
            this.cellTypeMap[this.rowIndex][this.cameraY2] = this.partyHp[1];
            this.layerMap[this.rowIndex][this.cameraY2] = this.partyHp[2];
          }
        }

        this.attackMode = stream.readByte();
        // Stored in tens, so a file byte of 3 gives an alarm level of 30.
        this.alarmLevel = ((short)(stream.readByte() * 10));
        this.enemyKinds = 0;

        for (this.rowIndex = 0; this.rowIndex < 5; this.rowIndex++)
        {
          this.keyBuffer[this.rowIndex] = stream.readByte();
          // enemyKinds counts the five slots whose value is 3 or more. A count of zero skips
          // loading the enemy picture.
          if (this.keyBuffer[this.rowIndex] >= 3)
            this.enemyKinds++;
        }
        this.eventCount = stream.readByte();
        this.actors = new EventScript[this.eventCount];

        // Each event must be read in exactly this field order. Each list length is a signed byte,
        // so at most 127 entries. A negative length throws and ends parsing.
        for (this.rowIndex = 0; this.rowIndex < this.eventCount; this.rowIndex++)
        {
          EventScript script = new EventScript();
          script.mode = stream.readByte();
          script.elementId = stream.readInt();
          script.count = stream.readInt();
          script.total = stream.readInt();
          this.aliveCount = stream.readByte();
          script.requirements = new short[this.aliveCount][2];
          int first;
          for (this.cameraY2 = 0; this.cameraY2 < this.aliveCount; this.cameraY2++)
          {
            first = stream.readInt();
            int second = stream.readInt();
            script.addRequirement(first, second);
          }
          this.aliveCount = stream.readByte();
          script.conditions = new short[this.aliveCount][2];
          for (this.cameraY2 = 0; this.cameraY2 < this.aliveCount; this.cameraY2++)
          {
            first = stream.readInt();
            int second = stream.readInt();
            script.addCondition(first, second);
          }
          this.aliveCount = stream.readByte();
          script.messages = new String[this.aliveCount];
          script.messageKinds = new byte[this.aliveCount];
          for (this.cameraY2 = 0; this.cameraY2 < this.aliveCount; this.cameraY2++)
          {
            this.currentIndex = stream.readInt();
            byte[] textBytes = new byte[this.currentIndex];
            stream.read(textBytes, 0, this.currentIndex);
            script.addMessage(new String(textBytes, "UTF-8"), stream.readInt());
          }
          this.aliveCount = stream.readByte();
          script.actionCodes = new short[this.aliveCount];
          script.actionValues = new short[this.aliveCount];
          for (this.cameraY2 = 0; this.cameraY2 < this.aliveCount; this.cameraY2++)
          {
            first = stream.readInt();
            int second = stream.readInt();
            script.addAction(first, second);
          }
          this.aliveCount = stream.readByte();
          script.tiles = new byte[this.aliveCount][5];
          for (this.cameraY2 = 0; this.cameraY2 < this.aliveCount; this.cameraY2++)
          {
            first = stream.readInt();
            int second = stream.readInt();
            int third = stream.readInt();
            int fourth = stream.readInt();
            int fifth = stream.readInt();
            script.addTile(first, second, third, fourth, fifth);
          }
          script.setUnitCounts(stream.readInt(), stream.readInt(), stream.readInt());
          this.aliveCount = stream.readByte();
          // The three exit ints are present only when this flag byte is 1.
          if (this.aliveCount == 1)
            script.setExit(stream.readInt(), stream.readInt(), stream.readInt());
          script.triggerId = stream.readInt();
          script.applyTiles(this);
          this.actors[this.rowIndex] = script;
        }
        stream.close();
      }
      catch (Exception ignored)
      {
      }
      if (this.enemyKinds > 0)
      {
        // Maps keyBuffer[0] to a picture: below 5 gives /0.png, 5 gives /1.png, 6-7 give /2.png,
        // 8-9 give /3.png and 10-11 give /4.png.
        if (this.keyBuffer[0] < 5)
          this.rowIndex = 0;
        else if (this.keyBuffer[0] < 6)
          this.rowIndex = 1;
        else if (this.keyBuffer[0] < 8)
          this.rowIndex = 2;
        else if (this.keyBuffer[0] < 10)
          this.rowIndex = 3;
        else if (this.keyBuffer[0] < 12)
          this.rowIndex = 4;
        try
        {
          this.enemyImage = Image.createImage(new StringBuffer().append("/").append(this.rowIndex).append(".png").toString());
        }
        catch (Exception e)
        {
          System.out.println("no enemy photo");
        }

      }

      switch (level)
      {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
        loadStageLayout(1);
      }

      this.offsetX = 0;
      this.offsetY = 0;
      this.actionFlag = 1;
      this.accessoryType = 0;
      this.keyCode = 8888;
      // Puts the view origin so the cursor sits cursorTileX+1 tiles in. It is clamped to -1 at the
      // left edge. If clamped and the view is still wider than the map, the view is centred. With
      // mapWidth 8, cameraX 11 and origin -1, the result is -1 - (13-8)/2 = -3. Otherwise the view
      // is pinned to the right edge at mapWidth-(cameraX+1).
      this.lastLeft = (this.cameraCol - BattleCanvas.cursorTileX - 1);
      this.goldGained = (this.cameraRow - BattleCanvas.cursorTileY - 1);
      this.rowIndex = 0;
      if (this.lastLeft <= -1)
      {
        this.lastLeft = -1;
        this.rowIndex = 1;
      }
      if (this.lastLeft + BattleCanvas.cameraX + 2 > this.mapWidth - 1)
        this.lastLeft = (this.rowIndex == 1 ? this.lastLeft - (BattleCanvas.cameraX + 2 - this.mapWidth) / 2 : this.mapWidth - (BattleCanvas.cameraX + 1));
      this.rowIndex = 0;
      if (this.goldGained <= -1)
      {
        this.goldGained = -1;
        this.rowIndex = 1;
      }
      if (this.goldGained + BattleCanvas.cameraY + 2 >= this.mapHeight - 1)
        this.goldGained = (this.rowIndex == 1 ? this.goldGained - (BattleCanvas.cameraY + 2 - this.mapHeight) / 2 : this.mapHeight - (BattleCanvas.cameraY + 1));
      System.gc();
      this.enemyHp = 0;
    }

  /**
   * Reads entry "<filePart>.cb" from the /c1.d pack. The pack has a 4-byte header and an entry
   * count, then per entry a name length, an ISO8859_1 name, an int size and the data.
   */
  private void loadStageLayout(int filePart)
  {
    DataInputStream stream = null;
    // Cleared first, so a failed load leaves null rather than the previous stage's tiles.
    this.layoutTiles = null;
    try
    {
      String entryName = new StringBuffer().append(String.valueOf(filePart)).append(".cb").toString();
      InputStream resource = GameMidlet.instance.getClass().getResourceAsStream("/c1.d");
      stream = new DataInputStream(resource);
      stream.skipBytes(4);
      int fileCount = stream.readByte();
      for (int m = 0; m < fileCount; m++)
      {
        System.gc();
        byte[] nameBytes = new byte[stream.readByte()];
        stream.read(nameBytes, 0, nameBytes.length);
        String fileName = new String(nameBytes, "ISO8859_1");
        int fileSize = stream.readInt();

        // Breaking here leaves the stream at the start of this entry's data. If no name matches,
        // reading runs past the end and the catch ends the load.
        if (fileName.equals(entryName))
        {
          break;
        }
        stream.skipBytes(fileSize);
      }
      this.layoutRows = stream.readByte();
      this.layoutCols = stream.readByte();
      System.gc();
      this.layoutTiles = new byte[this.layoutRows][this.layoutCols];
      this.layoutFlags = new byte[this.layoutRows][this.layoutCols];
      short s = 0;
      for (this.rowIndex = 0; this.rowIndex < this.layoutRows; this.rowIndex++)
      {
        for (this.cameraY2 = 0; this.cameraY2 < this.layoutCols; this.cameraY2++)
        {
          if (s > 0)
          {
            s = (short)(s - 1);
          }
          else
          {
            byte b = stream.readByte();
            // -2 starts a run that repeats the last cell
            if (b == -2)
            {
              s = stream.readShort();
              s = (short)(s - 1);
            }
            else
            {
              this.partyHp[0] = b;
              this.partyHp[1] = stream.readByte();
              this.partyHp[2] = stream.readByte();
            }
          }
          this.layoutTiles[this.rowIndex][this.cameraY2] = this.partyHp[0];
          // Only the first and third bytes of each triple are kept.
          this.layoutFlags[this.rowIndex][this.cameraY2] = this.partyHp[2];
        }
      }
      stream.close();
    }
    catch (Exception ignored)
    {
    }
    System.gc();
  }

  /**
   * Appends rather than replaces, and reopens the dialog at page 0. Callers wanting a fresh
   * message set messageText to "" first.
   */
  public final void appendMessage(String text, int speakerId)
  {
    String oldText = this.messageText;
    this.messageText = new StringBuffer().append(oldText).append(text).toString();
    this.messageSpeaker = speakerId;
    this.dialogOpen2 = true;
    this.messageIndex = 0;
  }

  /**
   * Keys -6, -2 and 53 go to the next page and -1 goes back, never below 0. The key is then
   * consumed.
   */
  private void advanceMessage()
  {
    switch (this.keyCode)
    {
    case -6:
    case -2:
    case 53:
      this.messageIndex += 1;
      break;
    case -1:
      if (this.messageIndex > 0)
        this.messageIndex -= 1;
      break;
    }
    this.keyCode = 8888;
  }

  private void drawMessageBox(Graphics g)
  {
    g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
    drawBox(g, 4, 155, 167, 47, 6246455, true);
    drawBox(g, 7, 158, 161, 41, 14079667, true);
    if ((this.messageSpeaker >= 0) && (this.messageSpeaker <= 11))
    {
      // cursorImage3 is a strip of 30-pixel portraits. Shifting it left by speaker*30 inside this
      // clip shows portrait number speaker, from 0 to 11.
      g.setClip(15, 164, 30, 30);
      g.drawImage(this.cursorImage3, 15 - this.messageSpeaker * 30, 164, 20);
      this.fontSize = 7;
    }
    else
    {
      this.fontSize = 9;
    }
    g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
    int i = 0;
    int j = 0;
    int k = 0;
    // A page is two lines. This skips messageIndex*2 lines using the same break rule as
    // drawWrappedText, so page 1 starts after two wrapped lines. Running off the end closes the
    // dialog.
    while ((k < this.messageText.length()) && (i / 2 < this.messageIndex))
    {
      j++;
      if ((j >= this.fontSize) || (this.messageText.charAt(k) == '\n'))
      {
        i++;
        j = 0;
      }
      k++;
    }
    if (k < this.messageText.length())
    {
      if (this.messageSpeaker >= 0)
        drawWrappedText(g, this.messageText, 50, 163, k, 2, this.fontSize);
      else
        drawWrappedText(g, this.messageText, 17, 163, k, 2, this.fontSize);
    }
    else
    {
      this.messageIndex = 0;
      this.messageText = "";
      this.dialogOpen2 = false;
    }
  }

  private static void drawWrappedText(Graphics g, String text, int x, int startY, int start, int maxLines, int longest)
  {
    String line = "";
    int row = 0;
    int count = 0;
    g.setColor(0);
    while ((start < text.length()) && (row < maxLines))
    {
      if ((text.charAt(start) != '\n') && (text.charAt(start) != '&'))
        line = new StringBuffer().append(line).append(text.charAt(start)).toString();
      count++;
      // The last character also flushes the line, so a final partial line is drawn.
      if ((count >= longest) || (text.charAt(start) == '\n') || (start >= text.length() - 1))
      {
        g.drawString(line, x, startY + row * 18, 0);
        row++;
        count = 0;
        line = "";
      }
      // '&' is not drawn and restarts the line length count
      if (text.charAt(start) == '&')
        count = 0;
      start++;
    }
  }

  private boolean saveProgress()
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      // The record layout must match loadProgress field for field. cameraCol and cameraRow are
      // written as single bytes and read back signed, so they round-trip only in 0..127.
      out.writeByte(this.difficulty);
      out.writeByte(this.cameraCol);
      out.writeByte(this.cameraRow);
      for (this.rowIndex = 0; this.rowIndex < this.unitStats.length; this.rowIndex++)
      {
        // Every row is written with row 0's length, so all unitStats rows must be the same length.
        for (this.cameraY2 = 0; this.cameraY2 < this.unitStats[0].length; this.cameraY2++)
          out.writeShort(this.unitStats[this.rowIndex][this.cameraY2]);
        out.writeInt(this.counters[this.rowIndex]);
      }
      for (this.rowIndex = 0; this.rowIndex < this.itemCounts.length; this.rowIndex++)
      {
        out.writeShort(this.itemCounts[this.rowIndex][0]);
        // Only item rows 46 and up store their second count.
        if (this.rowIndex > 45)
          out.writeShort(this.itemCounts[this.rowIndex][1]);
      }
      for (this.rowIndex = 0; this.rowIndex < this.flagBytes.length; this.rowIndex++)
        out.writeByte(this.flagBytes[this.rowIndex]);
      byte[] data = buffer.toByteArray();
      out.close();
      buffer.close();
      RecordStore store = RecordStore.openRecordStore("sunx_zsf", true);
      // The first record added to an empty store gets id 1, which later saves overwrite.
      if (store.getNumRecords() <= 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
      System.gc();
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Returns 0 after showing a no-save message when the store is empty, and 1 after restoring.
   */
  private byte loadProgress()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("sunx_zsf", true);
      if (store.getNumRecords() > 0)
      {
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        this.difficulty = in.readByte();
        this.cameraCol = in.readByte();
        this.cameraRow = in.readByte();
        for (this.rowIndex = 0; this.rowIndex < this.unitStats.length; this.rowIndex++)
        {
          for (this.cameraY2 = 0; this.cameraY2 < this.unitStats[0].length; this.cameraY2++)
            this.unitStats[this.rowIndex][this.cameraY2] = in.readShort();
          this.counters[this.rowIndex] = in.readInt();
        }
        for (this.rowIndex = 0; this.rowIndex < this.itemCounts.length; this.rowIndex++)
        {
          this.itemCounts[this.rowIndex][0] = in.readShort();
          if (this.rowIndex > 45)
            this.itemCounts[this.rowIndex][1] = in.readShort();
        }
        for (this.rowIndex = 0; this.rowIndex < this.flagBytes.length; this.rowIndex++)
          this.flagBytes[this.rowIndex] = in.readByte();
        in.close();
        buffer.close();
        System.gc();
        // Forces loadLevel into its scheduling pass rather than loading immediately.
        this.enemyHp = 0;
        loadLevel(this.difficulty);
        return 1;
      }
      store.closeRecordStore();
      this.messageText = "";
      appendMessage("没有进度", -1);
      return 0;
    }
    catch (Exception e)
    {
    }
    return 1;
  }

  public final void keyPressed(int key)
  {
    this.keyCode = key;
    // Game actions UP, LEFT, RIGHT, DOWN and FIRE become -1, -3, -4, -2 and 53. Other handsets'
    // soft key codes fold into -7, -6 and -5. Any other key keeps its raw code.
    switch (getGameAction(key))
    {
    case 1:
      this.keyCode = -1;
      return;
    case 2:
      this.keyCode = -3;
      return;
    case 5:
      this.keyCode = -4;
      return;
    case 6:
      this.keyCode = -2;
      return;
    case 8:
      this.keyCode = 53;
      return;
    }
    switch (key)
    {
    case -22:
    case -7:
    case 22:
      this.keyCode = -7;
      return;
    case -21:
    case -6:
    case 21:
      this.keyCode = -6;
      return;
    case -20:
    case -5:
    case 20:
      this.keyCode = -5;
    }
  }

  public final void keyReleased(int key)
  {
    switch (getGameAction(key))
    {
    case 1:
      key = -1;
      break;
    case 2:
      key = -3;
      break;
    case 5:
      key = -4;
      break;
    case 6:
      key = -2;
      break;
    }
    // Only on the free-moving map screen does releasing a direction clear the pending key, so
    // movement stops on release.
    if ((this.gameState != 2) || (this.subState != 0) || (this.dialogOpen2))
      return;
    switch (key)
    {
    case -1:
    case -2:
    case -3:
    case -4:
      this.keyCode = 8888;
      return;
    }
  }

}
