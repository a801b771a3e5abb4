import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen Nokia canvas that also serves as a Runnable body. The methods shown fill its lookup
 * tables and reset the starting state.
 */
public final class BattleCanvas extends FullCanvas implements Runnable{
	public boolean running = true;
	public static int canvasWidth;
	public static int canvasHeight;
	public int rowIndex;
	public int tileCount;
	public int[] expTable;
	public byte[] flagBytes;
	public short[][] unitStats;
	public int[] counters;
	public String[] itemNames;
	public String[][] skillNames;
	public short[][] itemCounts;
	public String[][] itemNames2;
	public short[][] classStats;

	/**
	 * Fills the fixed tables. Every array must already be allocated at least this large, or the
	 * first write past its end throws: itemNames 3, skillNames 3 by 6, itemNames2 46 rows of 2,
	 * itemCounts 28 rows of 2, classStats 25 rows of 11, expTable 50.
	 */
	private void initClassData() {
		// 静态查找表：角色名与技能、道具名与数值、职业数值、经验表
		itemNames[0] = "\u7ef4\u514b\u591a";
        skillNames[0][0] = "\u7fbd\u59c6\u52d2\u7ef4\u8428\u521d\u7ea7";
        skillNames[0][1] = "\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
        skillNames[0][2] = "\u7fbd\u59c6\u52d2\u7ef4\u8428\u4e2d\u7ea7";
        skillNames[0][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
        skillNames[0][4] = "\u7fbd\u59c6\u52d2\u7ef4\u8428\u9ad8\u7ea7";
        skillNames[0][5] = "\u6740\u4f24\u529b\u6781\u9ad8\uff0c\u5f88\u8017\u7cbe\u529b";
		itemNames[1] = "\u51ef\u745f\u6797";
        skillNames[1][0] = "\u7ef4\u8428\u5947\u8bfa\u4e9a\u521d\u7ea7";
        skillNames[1][1] = "\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
        skillNames[1][2] = "\u7ef4\u8428\u5947\u8bfa\u4e9a\u4e2d\u7ea7";
        skillNames[1][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
        skillNames[1][4] = "\u7ef4\u8428\u5947\u8bfa\u4e9a\u9ad8\u7ea7";
        skillNames[1][5] = "\u6740\u4f24\u529b\u6781\u9ad8\uff0c\u5f88\u8017\u7cbe\u529b";
		itemNames[2] = "\u5170\u5fb7\u591a";
        skillNames[2][0] = "\u51dd\u6069\u4f2f\u521d\u7ea7";
        skillNames[2][1] = "\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
        skillNames[2][2] = "\u51dd\u6069\u4f2f\u4e2d\u7ea7";
        skillNames[2][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
        skillNames[2][4] = "\u51dd\u6069\u4f2f\u9ad8\u7ea7";
        skillNames[2][5] = "\u6740\u4f24\u529b\u6781\u9ad8\uff0c\u5f88\u8017\u7cbe\u529b";
        // Rows 5, 28 to 34 and 41 to 44 of itemNames2 are not assigned here, so code reading those
        // rows gets whatever the array already held.
        itemNames2[0][0] = "\u5723\u6a44\u6984";
        itemNames2[0][1] = "\u4f53\u529b+15";
        // Each itemCounts[i][1] repeats the number written in that item's second label string (15
        // here). Change the text and the count together or the shown value and the applied value
        // drift apart.
        itemCounts[0][1] = 15;
        itemNames2[1][0] = "\u51dd\u6069\u9732";
        itemNames2[1][1] = "\u4f53\u529b+40";
        itemCounts[1][1] = 40;
        itemNames2[2][0] = "\u91d1\u9e9f\u89d2";
        itemNames2[2][1] = "\u4f53\u529b+99";
        itemCounts[2][1] = 99;
        itemNames2[3][0] = "\u8036\u548c\u534e";
        itemNames2[3][1] = "\u7cbe\u529b+20";
        itemCounts[3][1] = 20;
        itemNames2[4][0] = "\u7ea2\u739b\u7459";
        itemNames2[4][1] = "\u7cbe\u529b+50";
        itemCounts[4][1] = 50;
        itemNames2[6][0] = "\u4f2f\u62c9\u679c";
        itemNames2[6][1] = "\u4f53\u529b\u4e0a\u9650+4";
        itemCounts[6][1] = 4;
        itemNames2[7][0] = "\u84ba\u9752\u85dc";
        itemNames2[7][1] = "\u7cbe\u529b\u4e0a\u9650+4";
        itemCounts[7][1] = 4;
        itemNames2[8][0] = "\u8bfa\u751f\u8349";
        itemNames2[8][1] = "\u653b\u51fb\u529b+2";
        itemCounts[8][1] = 2;
        itemNames2[9][0] = "\u632a\u4e9a\u679c";
        itemNames2[9][1] = "\u9632\u5fa1\u529b+2";
        itemCounts[9][1] = 2;
        itemNames2[10][0] = "\u96c5\u5f17\u53f6";
        itemNames2[10][1] = "\u654f\u6377+2";
        itemCounts[10][1] = 2;
        itemNames2[11][0] = "\u795e\u6653\u679d";
        itemNames2[11][1] = "\u9b54\u6cd5+2";
        itemCounts[11][1] = 2;
        itemNames2[12][0] = "\u957f\u5251";
        itemNames2[12][1] = "\u653b\u51fb\u529b1";
        itemCounts[12][1] = 1;
        itemNames2[13][0] = "\u9a91\u58eb\u5251";
        itemNames2[13][1] = "\u653b\u51fb\u529b1";
        itemCounts[13][1] = 1;
        itemNames2[14][0] = "\u65a9\u5251";
        itemNames2[14][1] = "\u653b\u51fb\u529b15";
        itemCounts[14][1] = 15;
        itemNames2[15][0] = "\u5927\u5251";
        itemNames2[15][1] = "\u653b\u51fb\u529b40";
        itemCounts[15][1] = 40;
        itemNames2[16][0] = "\u7130\u5f62\u5251";
        itemNames2[16][1] = "\u653b\u51fb\u529b1";
        itemCounts[16][1] = 1;
        itemNames2[17][0] = "\u7b3c\u624b\u5251";
        itemNames2[17][1] = "\u653b\u51fb\u529b20";
        itemCounts[17][1] = 20;
        itemNames2[18][0] = "\u9635\u5251";
        itemNames2[18][1] = "\u653b\u51fb\u529b50";
        itemCounts[18][1] = 50;
        itemNames2[19][0] = "\u76ae\u7532";
        itemNames2[19][1] = "\u9632\u5fa11";
        itemCounts[19][1] = 1;
        itemNames2[20][0] = "\u672d\u7532";
        itemNames2[20][1] = "\u9632\u5fa15";
        itemCounts[20][1] = 5;
        itemNames2[21][0] = "\u73af\u7532";
        itemNames2[21][1] = "\u9632\u5fa114";
        itemCounts[21][1] = 14;
        itemNames2[22][0] = "\u9501\u5b50\u7532";
        itemNames2[22][1] = "\u9632\u5fa135";
        itemCounts[22][1] = 35;
        itemNames2[23][0] = "\u80f8\u7532";
        itemNames2[23][1] = "\u9632\u5fa148";
        itemCounts[23][1] = 48;
        itemNames2[24][0] = "\u76ae\u9774";
        itemNames2[24][1] = "\u654f\u63771";
        itemCounts[24][1] = 1;
        itemNames2[25][0] = "\u725b\u5934\u9774";
        itemNames2[25][1] = "\u654f\u63776";
        itemCounts[25][1] = 6;
        itemNames2[26][0] = "\u91cd\u7532\u9774";
        itemNames2[26][1] = "\u654f\u637716";
        itemCounts[26][1] = 16;
        itemNames2[27][0] = "\u9a91\u58eb\u978b";
        itemNames2[27][1] = "\u654f\u637732";
        itemCounts[27][1] = 32;
        itemNames2[35][0] = "\u9a91\u58eb\u52cb\u7ae0";
        itemNames2[35][1] = "\u9a91\u58eb\u56e2\u56e2\u5fbd";
        itemNames2[36][0] = "\u5723\u9a91\u58eb\u52cb\u7ae0";
        itemNames2[36][1] = "\u5723\u9a91\u58eb\u56e2\u56e2\u5fbd";
        itemNames2[37][0] = "\u5175\u7cae";
        // This row's second entry points to the same String as its first.
        itemNames2[37][1] = itemNames2[37][0];
        itemNames2[38][0] = "\u94a5\u5319";
        itemNames2[38][1] = itemNames2[38][0];
        itemNames2[39][0] = "\u4fe1";
        itemNames2[39][1] = "\u9001\u7ed9\u4e54\u6cbb\u4faf\u7235\u7684";
        itemNames2[40][0] = "\u4fe1";
        itemNames2[40][1] = "\u9001\u4fe1\u53bb\u5723\u57ce";
        itemNames2[45][0] = "\u5378\u8f7d\u88c5\u5907";
        itemNames2[45][1] = "";
        // classStats is short, so each value must stay within -32768..32767. The largest here is
        // 9999. Rows 0 to 2 are not set in this method.
        classStats[3][0] = 4;
        classStats[3][1] = 1;
        classStats[3][2] = 2;
        classStats[3][3] = 2;
        classStats[3][4] = 6;
        classStats[3][5] = 11;
        classStats[3][6] = 20;
        classStats[3][7] = 0;
        classStats[3][8] = 400;
        classStats[3][9] = 1;
        classStats[3][10] = 120;
        classStats[4][0] = 5;
        classStats[4][1] = 5;
        classStats[4][2] = 2;
        classStats[4][3] = 1;
        classStats[4][4] = 9;
        classStats[4][5] = 11;
        classStats[4][6] = 20;
        classStats[4][7] = 0;
        classStats[4][8] = 400;
        classStats[4][9] = 1;
        classStats[4][10] = 120;
        classStats[5][0] = 20;
        classStats[5][1] = 7;
        classStats[5][2] = 7;
        classStats[5][3] = 7;
        classStats[5][4] = 12;
        classStats[5][5] = 3;
        classStats[5][6] = 250;
        classStats[5][7] = 0;
        classStats[5][8] = 350;
        classStats[5][9] = 2;
        classStats[5][10] = 120;
        classStats[6][0] = 12;
        classStats[6][1] = 8;
        classStats[6][2] = 7;
        classStats[6][3] = 5;
        classStats[6][4] = 15;
        classStats[6][5] = 6;
        classStats[6][6] = 15;
        classStats[6][7] = 3;
        classStats[6][8] = 400;
        classStats[6][9] = 2;
        classStats[6][10] = 124;
        classStats[7][0] = 65;
        classStats[7][1] = 75;
        classStats[7][2] = 39;
        classStats[7][3] = 30;
        classStats[7][4] = 30;
        classStats[7][5] = 7;
        classStats[7][6] = 15;
        classStats[7][7] = 0;
        classStats[7][8] = 450;
        classStats[7][9] = 2;
        classStats[7][10] = 300;
        classStats[8][0] = 30;
        classStats[8][1] = 25;
        classStats[8][2] = 16;
        classStats[8][3] = 14;
        classStats[8][4] = 19;
        classStats[8][5] = 7;
        classStats[8][6] = 20;
        classStats[8][7] = 1;
        classStats[8][8] = 400;
        classStats[8][9] = 3;
        classStats[8][10] = 126;
        classStats[9][0] = 32;
        classStats[9][1] = 30;
        classStats[9][2] = 16;
        classStats[9][3] = 18;
        classStats[9][4] = 22;
        classStats[9][5] = 8;
        classStats[9][6] = 15;
        classStats[9][7] = 1;
        classStats[9][8] = 300;
        classStats[9][9] = 3;
        classStats[9][10] = 130;
        classStats[10][0] = 300;
        classStats[10][1] = 100;
        classStats[10][2] = 50;
        classStats[10][3] = 7;
        classStats[10][4] = 300;
        classStats[10][5] = 2;
        classStats[10][6] = 350;
        classStats[10][7] = 4;
        classStats[10][8] = 350;
        classStats[10][9] = 5;
        classStats[10][10] = 128;
        classStats[11][0] = 90;
        classStats[11][1] = 70;
        classStats[11][2] = 30;
        classStats[11][3] = 25;
        classStats[11][4] = 28;
        classStats[11][5] = 9;
        classStats[11][6] = 15;
        classStats[11][7] = 2;
        classStats[11][8] = 300;
        classStats[11][9] = 4;
        classStats[11][10] = 134;
        classStats[12][0] = 65;
        classStats[12][1] = 45;
        classStats[12][2] = 36;
        classStats[12][3] = 35;
        classStats[12][4] = 9;
        classStats[12][5] = 1;
        classStats[12][6] = 350;
        classStats[12][7] = 4;
        classStats[12][8] = 350;
        classStats[12][9] = 4;
        classStats[12][10] = 140;
        // The columns of this row are written out of order. Only the final value of each cell
        // matters.
        classStats[13][0] = 90;
        classStats[13][1] = 55;
        classStats[13][2] = 42;
        classStats[13][3] = 38;
        classStats[13][4] = 10;
        classStats[13][7] = 3;
        classStats[13][8] = 400;
        classStats[13][5] = 10;
        classStats[13][6] = 15;
        classStats[13][9] = 4;
        classStats[13][10] = 100;
        classStats[14][0] = 100;
        classStats[14][1] = 66;
        classStats[14][2] = 50;
        classStats[14][3] = 45;
        classStats[14][4] = 11;
        classStats[14][5] = 18;
        classStats[14][6] = 20;
        classStats[14][7] = 2;
        classStats[14][8] = 400;
        classStats[14][9] = 5;
        classStats[14][10] = 100;
        classStats[15][0] = 120;
        classStats[15][1] = 78;
        classStats[15][2] = 55;
        classStats[15][3] = 48;
        classStats[15][4] = 12;
        classStats[15][5] = 18;
        classStats[15][7] = 38;
        classStats[15][8] = 500;
        classStats[15][5] = 12;
        classStats[15][6] = 15;
        classStats[15][9] = 5;
        classStats[15][10] = 100;
        classStats[16][0] = 130;
        classStats[16][1] = 88;
        classStats[16][2] = 66;
        classStats[16][3] = 55;
        classStats[16][4] = 13;
        classStats[16][5] = 39;
        classStats[16][6] = 250;
        classStats[16][7] = 4;
        classStats[16][8] = 300;
        classStats[16][9] = 6;
        classStats[16][10] = 100;
        classStats[17][0] = 150;
        classStats[17][1] = 98;
        classStats[17][2] = 72;
        classStats[17][3] = 58;
        classStats[17][4] = 14;
        classStats[17][5] = 3;
        classStats[17][6] = 300;
        classStats[17][7] = 5;
        classStats[17][8] = 400;
        classStats[17][9] = 6;
        classStats[17][10] = 100;
        classStats[18][0] = 180;
        classStats[18][1] = 106;
        classStats[18][2] = 76;
        classStats[18][3] = 62;
        classStats[18][4] = 15;
        classStats[18][5] = 3;
        classStats[18][6] = 350;
        classStats[18][7] = 11;
        classStats[18][8] = 15;
        classStats[18][9] = 7;
        classStats[18][10] = 100;
        classStats[19][0] = 200;
        classStats[19][1] = 110;
        classStats[19][2] = 80;
        classStats[19][3] = 70;
        classStats[19][4] = 16;
        classStats[19][5] = 3;
        classStats[19][6] = 400;
        classStats[19][7] = 4;
        classStats[19][8] = 400;
        classStats[19][9] = 7;
        classStats[19][10] = 100;
        classStats[20][0] = 210;
        classStats[20][1] = 135;
        classStats[20][2] = 95;
        classStats[20][3] = 79;
        classStats[20][4] = 17;
        classStats[20][5] = 24;
        classStats[20][6] = 30;
        classStats[20][7] = 3;
        classStats[20][8] = 400;
        classStats[20][9] = 8;
        classStats[20][10] = 100;
        classStats[21][0] = 220;
        classStats[21][1] = 155;
        classStats[21][2] = 108;
        classStats[21][3] = 89;
        classStats[21][4] = 18;
        classStats[21][5] = 3;
        classStats[21][6] = 400;
        classStats[21][7] = 5;
        classStats[21][8] = 200;
        classStats[21][9] = 10;
        classStats[21][10] = 100;
        classStats[22][0] = 250;
        classStats[22][1] = 188;
        classStats[22][2] = 138;
        classStats[22][3] = 100;
        classStats[22][4] = 20;
        classStats[22][5] = 23;
        classStats[22][6] = 40;
        classStats[22][7] = 3;
        classStats[22][8] = 300;
        classStats[22][9] = 12;
        classStats[22][10] = 100;
        classStats[23][0] = 1500;
        classStats[23][1] = 220;
        classStats[23][2] = 150;
        classStats[23][3] = 120;
        classStats[23][4] = 30;
        classStats[23][5] = 3;
        classStats[23][6] = 100;
        classStats[23][7] = 5;
        classStats[23][8] = 800;
        classStats[23][9] = 10;
        classStats[23][10] = 100;
        classStats[24][0] = 9999;
        classStats[24][1] = 350;
        classStats[24][2] = 200;
        classStats[24][3] = 130;
        classStats[24][4] = 1000;
        classStats[24][5] = 0;
        classStats[24][6] = 0;
        classStats[24][7] = 0;
        classStats[24][8] = 0;
        classStats[24][9] = 15;
        classStats[24][10] = 100;

        //Init EXP levels: each step grows by 20% of the previous step
		expTable[0] = 16;
		// tileCount and rowIndex are fields reused as loop scratch. After this method they hold
		// leftovers from the loop, not tile or row data.
		tileCount = expTable[0];

		// Each step is the previous step plus a truncated 20%, and expTable holds the running
		// total. Example: step 16 gives 16 + 32/10 = 19, so expTable[1] = 35. The next step is 19
		// + 3 = 22, so expTable[2] = 57. Integer division makes growth stall below a step of 5,
		// which the seed of 16 never reaches. The total stays well inside int range. Writes
		// indices 1 to 49, so expTable needs at least 50 entries.
		for (rowIndex = 1; rowIndex < 50; rowIndex++) {
			tileCount = tileCount + ((tileCount * 2) / 10);
			expTable[rowIndex] = expTable[(rowIndex - 1)] + tileCount;
		}
	}

	/**
	 * Resets new-game state: three 32-column unit rows, the counters, every item count and the
	 * first 200 flag bytes. Calling it again discards any progress held in these arrays. It only
	 * writes cells that initClassData does not, so the two can run in either order.
	 */
	private void initStatTables() {
		// Each row needs at least 32 entries. Columns 26 to 31 rise in every row.
		unitStats[0][0] = 1;
		unitStats[0][1] = 1;
		unitStats[0][2] = 30;
		unitStats[0][3] = 30;
		unitStats[0][4] = 30;
		unitStats[0][5] = 30;
		unitStats[0][6] = 5;
		unitStats[0][7] = 5;
		unitStats[0][8] = 5;
		unitStats[0][9] = 5;
		unitStats[0][10] = 4;
		unitStats[0][11] = 3;
		unitStats[0][12] = 4;
		unitStats[0][13] = 3;
		unitStats[0][14] = 2;
		unitStats[0][15] = 2;
		unitStats[0][16] = 0;
		unitStats[0][17] = 0;
		unitStats[0][18] = 0;
		unitStats[0][19] = 0;
		unitStats[0][20] = 0;
		unitStats[0][21] = 0;
		unitStats[0][22] = 0;
		unitStats[0][23] = 1;
		unitStats[0][24] = 0;
		unitStats[0][25] = 0;
		unitStats[0][26] = 6;
		unitStats[0][27] = 10;
		unitStats[0][28] = 18;
		unitStats[0][29] = 25;
		unitStats[0][30] = 40;
		unitStats[0][31] = 60;
		unitStats[1][0] = 0;
		unitStats[1][1] = 1;
		unitStats[1][2] = 20;
		unitStats[1][3] = 30;
		unitStats[1][4] = 20;
		unitStats[1][5] = 30;
		unitStats[1][6] = 3;
		unitStats[1][7] = 5;
		unitStats[1][8] = 3;
		unitStats[1][9] = 3;
		unitStats[1][10] = 3;
		unitStats[1][11] = 4;
		unitStats[1][12] = 2;
		unitStats[1][13] = 2;
		unitStats[1][14] = 2;
		unitStats[1][15] = 2;
		unitStats[1][16] = 0;
		unitStats[1][17] = 0;
		unitStats[1][18] = 0;
		unitStats[1][19] = 0;
		unitStats[1][20] = 0;
		unitStats[1][21] = 0;
		unitStats[1][22] = 0;
		unitStats[1][23] = 1;
		unitStats[1][24] = 0;
		unitStats[1][25] = 0;
		unitStats[1][26] = 4;
		unitStats[1][27] = 8;
		unitStats[1][28] = 10;
		unitStats[1][29] = 15;
		unitStats[1][30] = 18;
		unitStats[1][31] = 22;
		unitStats[2][0] = 0;
		unitStats[2][1] = 1;
		unitStats[2][2] = 25;
		unitStats[2][3] = 30;
		unitStats[2][4] = 25;
		unitStats[2][5] = 30;
		unitStats[2][6] = 4;
		unitStats[2][7] = 5;
		unitStats[2][8] = 4;
		unitStats[2][9] = 4;
		unitStats[2][10] = 3;
		unitStats[2][11] = 3;
		unitStats[2][12] = 3;
		unitStats[2][13] = 3;
		unitStats[2][14] = 3;
		unitStats[2][15] = 3;
		unitStats[2][16] = 0;
		unitStats[2][17] = 0;
		unitStats[2][18] = 0;
		unitStats[2][19] = 0;
		unitStats[2][20] = 0;
		unitStats[2][21] = 0;
		unitStats[2][22] = 0;
		unitStats[2][23] = 1;
		unitStats[2][24] = 0;
		unitStats[2][25] = 0;
		unitStats[2][26] = 5;
		unitStats[2][27] = 9;
		unitStats[2][28] = 16;
		unitStats[2][29] = 30;
		unitStats[2][30] = 50;
		unitStats[2][31] = 75;
		// Only the first three counters are cleared.
		counters[0] = 0;
		counters[1] = 0;
		counters[2] = 0;
		// Clear item counts; items past index 45 get a default second value of 1
		for (rowIndex = 0; rowIndex < itemCounts.length; rowIndex++) {
			itemCounts[rowIndex][0] = 0;
			if (rowIndex > 45)
				itemCounts[rowIndex][1] = 1;
		}
		// Must come after the clearing loop, which would otherwise zero it. This also requires
		// itemCounts to have more than 45 rows.
		itemCounts[45][0] = 1;
		// flagBytes needs at least 200 entries. Entries past 199, if any, keep their old values.
		for (rowIndex = 0; rowIndex < 200; rowIndex++)
			flagBytes[rowIndex] = 0;
		// Starting inventory
		itemCounts[0][0] = 20;
		// These starting amounts are written after the loop that zeroes column 0, so the loop
		// cannot wipe them out.
		itemCounts[3][0] = 10;
		itemCounts[12][0] = 1;
		itemCounts[13][0] = 1;
		itemCounts[16][0] = 1;
		itemCounts[19][0] = 2;
		itemCounts[24][0] = 3;
	}
}
