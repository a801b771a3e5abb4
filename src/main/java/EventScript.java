/*
 * Holds one scripted map event and runs it against a BattleCanvas as a state machine that advances
 * by one step per update call. The event's flag requirements and conditions, messages, actions,
 * tile patches, optional battle and optional exit are filled in through the add and set methods.
 * The tables are not allocated here, so requirements, conditions, messages, messageKinds,
 * actionCodes, actionValues and tiles must be set before the matching add method is called.
 * meetsRequirements decides whether the event may run. After that, update walks states
 * 0,1,2,3,5,4,6 through messages, rewards, battle, effects, animation and exit. applyTiles repeats
 * only the tile patch.
 */
import javax.microedition.lcdui.Graphics;

public final class EventScript
{
    /**
     * Matched against nextEventId in state 6 to find which event to chain into.
     */
    public int elementId = -1;
    public byte trigger = 0;
    public int col = 0, row = 0;
    /**
     * Scratch counters shared by every method of this instance, so their values never carry
     * meaning from one call to the next.
     */
    public int cursor, subCursor, pendingCount,colIndex;

    /**
     * Rows of {id, value}. An id of 0 marks an empty slot. id / 1000 picks the check: 0 for a
     * flag, 1 for an item count.
     */
    public short[][] requirements;
    /**
     * Rows of {flag index, value}. They are checked by conditionsMet and written into flagBytes in
     * state 5, so the same pairs say what the event sets and when its tile patch still applies.
     */
    public short[][] conditions;
    /**
     * Parallel to messageKinds. A null entry is a free slot and is skipped when the event runs.
     */
    public String[] messages;
    public byte[] messageKinds;
    /**
     * Parallel to actionValues. A value of 0 marks a free slot, and such an action is ignored in
     * state 5.
     */
    public short[] actionCodes;
    public short[] actionValues;

    /**
     * Only values above 0 load a level in state 6, so the default -1 means no exit. exitX and
     * exitY become the player's column and row.
     */
    public byte exitLevel = -1;
    public byte exitX, exitY;

    /**
     * Each row is {tileId, col, row, layer, passability}. Only the first tileCount rows are used.
     */
    public byte[][] tiles;
    public byte tileCount = 0;

    /**
     * -1 means no follow-up event. Any value of 0 or more is looked up by elementId in state 6.
     */
    public int nextEventId = -1;

    /**
     * Enemy types: -1 means an empty slot; a value of 3 or more starts a battle once the messages
     * finish.
     */
    public byte[] battleEnemies = new byte[3];
    /**
     * Set by action 1069 with value 10, 11 or 12, and selects the sequence drawn in state 4. Any
     * other value goes straight to exit.
     */
    public byte animType = 0;
    public byte animFrame = 0;

    /**
     * rewardShown is 0 or 1. It is cleared in state 6 so that a rerun shows the reward again.
     */
    public byte messageIndex = 0, state = 0, rewardShown = 0;

    {
        battleEnemies[0] = -1;
        battleEnemies[1] = -1;
        battleEnemies[2] = -1;
    }

    /**
     * Stores the pair in the first row whose id is 0. If every row is taken, the pair is dropped.
     * An id of 0 cannot be stored because it reads as empty.
     */
    public final void addRequirement(int id, int value)
    {
        for(cursor = 0; cursor < requirements.length; ){
            if (requirements[cursor][0] == 0) {
                requirements[cursor][0] = (short) id;
                requirements[cursor][1] = (short) value;
                return;
            }
            cursor++;
        }
    }

    /**
     * Same slot rule as addRequirement: the first row with id 0 is filled, and the pair is dropped
     * when the table is full.
     */
    public final void addCondition(int id, int value)
    {
        for(cursor = 0; cursor < conditions.length; ){
            if (conditions[cursor][0] == 0) {
                conditions[cursor][0] = (short) id;
                conditions[cursor][1] = (short) value;
                return;
            }
            cursor++;
        }
    }

    /**
     * Unlike meetsRequirements, returns false when there are no conditions. Otherwise every
     * non-empty row must equal its flagBytes entry exactly.
     */
    private boolean conditionsMet(BattleCanvas canvas)
    {
        if (conditions == null || conditions.length == 0) return false;
        for(cursor = 0; cursor < conditions.length; cursor++)
        {
            if (conditions[cursor][0] != 0
                    && canvas.flagBytes[conditions[cursor][0]] != conditions[cursor][1]) return false;
        }

        return true;
    }

    /**
     * Fills the first null slot and drops the message when none is left.
     */
    public final void addMessage(String message, int kind)
    {
        for(cursor = 0; cursor < messages.length; cursor++)
        {
            if (messages[cursor] == null)
            {
                messages[cursor] = message;
                messageKinds[cursor] = (byte) kind;
                return;
            }
        }
    }

    /**
     * A slot counts as free when its value is 0. An action added with value 0 therefore leaves its
     * slot free, and the next addAction overwrites it.
     */
    public final void addAction(int code, int value)
    {
        for(cursor = 0; cursor < actionCodes.length; cursor++)
        {
            if (actionValues[cursor] == 0)
            {
                actionCodes[cursor] = (short) code;
                actionValues[cursor] = (short) value;
                return;
            }
        }
    }

    /**
     * All three values are cut to bytes, so levelId must fit in 1..127 for the exit to be taken.
     */
    public final void setExit(int levelId, int x, int y)
    {
        exitLevel = (byte) levelId;
        exitX = (byte) x;
        exitY = (byte) y;
    }

    /**
     * There is no bounds check. Adding more rows than tiles holds throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void addTile(int tileId, int col, int row, int layer, int passability)
    {
        tiles[tileCount][0] = (byte) tileId;
        tiles[tileCount][1] = (byte) col;
        tiles[tileCount][2] = (byte) row;
        tiles[tileCount][3] = (byte) layer;
        tiles[tileCount][4] = (byte) passability;
        ++tileCount;
    }

    /**
     * Slots given a value below 3, such as -1, add no enemy.
     */
    public final void setBattleEnemies(int a, int b, int c)
    {
        battleEnemies[0] = (byte) a;
        battleEnemies[1] = (byte) b;
        battleEnemies[2] = (byte) c;
    }

    /**
     * A null table passes. Ids 0..999 need flagBytes[id] to equal value. Ids 1000..1999 need
     * itemCounts[id-1000][0] to be at least value, so {1005, 2} passes with 3 of item 5. Any other
     * thousand is not checked.
     */
    public final boolean meetsRequirements(BattleCanvas  canvas)
    {
        if (requirements == null) return true;

        for(cursor = 0; cursor < requirements.length; cursor++)
        {
            if (requirements[cursor][0] != 0)
            {
                switch (requirements[cursor][0] / 1000)
                {
                    case 0:
                        if (canvas.flagBytes[requirements[cursor][0]] != requirements[cursor][1]) return false;
                        break;
                    case 1:
                        if (canvas.itemCounts[requirements[cursor][0] - 1000][0] <  requirements[cursor][1]) return false;
                        break;
                }
            }
        }

        return true;
    }

    /**
     * Order: 0 open dialog, 1 show messages and rewards, 2 wait for dialog close, 3 wait for
     * gameState, 5 apply effects, 4 animate, 6 exit and reset.
     */
    public final void update(BattleCanvas canvas, Graphics graphics )
    {
        switch (state)
        {
            case 0:
                canvas.scriptRunning = true;
                messageIndex = 0;
                state = 1;
                canvas.keyCode = 8888;
                // Returns after setup, so the first message is shown on the next call.
                return;

            case 1:
                // Null slots are skipped. At the first real message the method appends it and
                // returns in state 2, so the dialog closes before the next message is shown. Once
                // all slots are used, control falls through to the reward step.
                for(; messageIndex < messages.length; )
                {
                    state = 2;
                    if (messages[messageIndex] != null)
                    {
                        canvas.appendMessage(messages[messageIndex], messageKinds[messageIndex]);
                        messageIndex++;
                        return;
                    }
                    messageIndex++;
                }

                // rewardShown keeps the reward summary to one showing when state 2 sends control back
                // here.
                if (rewardShown == 0)
                {
                    // Lines are appended only for item codes 1000..1044 with a positive value. For
                    // example, {1003, 2} adds itemNames[3][0] followed by "&X2" and a newline.
                    String text = "得到";
                    for(cursor = 0; cursor < actionValues.length; cursor++)
                    {
                        // Only codes 1000..1044 have names in itemNames and get listed.
                        if (actionValues[cursor] > 0
                        && actionCodes[cursor] - 1000 >= 0
                        && actionCodes[cursor] - 1000 < 45) text += new StringBuffer(String.valueOf(canvas.itemNames[actionCodes[cursor] - 1000][0]))
                        .append("&X")
                        .append(actionValues[cursor])
                        .append('\n').toString();
                    }

                    // The prefix is two characters long, so a length above 2 means at least one
                    // item line was added.
                    if (text.length() > 2)
                    {
                        state = 2;
                        canvas.appendMessage(text, -1);
                        rewardShown = 1;
                        return;
                    }
                }

                // Any slot with a value of 3 or more resets the battle, adds those enemies in slot
                // order and starts it.
                if (battleEnemies[0] >= 3 || battleEnemies[1] >= 3 || battleEnemies[2] >= 3)
                {
                    canvas.resetBattle();
                    for(cursor = 0; cursor < 3; cursor++)
                    {
                        if (battleEnemies[cursor] >= 3) canvas.addEnemy(battleEnemies[cursor]);
                    }
                    canvas.startBattle();
                }

                // State 3 is entered whether or not a battle began. When gameState is not 3, the
                // next call passes straight on to state 5.
                state = 3;
                return;

            case 2:
                // When messageShown clears, control goes back to state 1 for the next message, the
                // reward or the battle.
                if(!canvas.messageShown) state = 1;
                return;

            case 3:
                // While gameState is 3 the state stays put; any other value moves on.
                if (canvas.gameState == 3) return;
                state = 5;
                return;

            case 4:

                // Resets the clip, because sequence 11 narrows it to draw sprite pieces.
                graphics.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
                switch (animType)
                {
                    case 10:
                        graphics.setColor(0);
                        // Screen width >> 4 is the number of 16-pixel columns. With width 240,
                        // frames 0..14 grow a black band from width 0 to 224. Frames 15..30 then
                        // shrink it as (30 - frame) * 16, and frame 31 moves to state 6.
                        if (animFrame < BattleCanvas.screenWidth >> 4) graphics.fillRect(0, 0, animFrame * 16, BattleCanvas.screenHeight);
                        if (animFrame >= BattleCanvas.screenWidth >> 4 && animFrame <= BattleCanvas.screenWidth >> 3) graphics.fillRect(0, 0, ((BattleCanvas.screenWidth >> 3) - animFrame) * 16, BattleCanvas.screenHeight);
                        ++animFrame;
                        if (animFrame > BattleCanvas.screenWidth >> 3)
                        {
                            state = 6;
                        }
                        return;

                    case 11:
                        // 15-frame sequence. scrollCol is lowered by 2 at frame 1 and raised by 2
                        // at the end, so it finishes where it started.
                        ++animFrame;
                        if (animFrame >= 15)
                        {
                            canvas.scrollCol += 2;
                            state = 6;
                            return;
                        }

                        switch (animFrame)
                        {
                            case 1:
                                canvas.scrollCol -= 2;
                                break;

                            case 4:
                                canvas.layerMap[11][7] = -1;
                                canvas.layerMap[11][8] = -1;
                                canvas.layerMap[8][10] = -1;
                                break;

                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // Shift binds looser than minus: (10 - scrollCol) * 16. With
                                // scrollCol 2 this gives 128.
                                cursor = 11 - canvas.scrollCol - 1 << 4;
                                // Frames 5..8 draw a 16x32 piece that moves down 8 pixels per
                                // frame. With scrollRow 0 and frame 5, subCursor is 128 + 16 - 32
                                // = 112.
                                subCursor = 8 - canvas.scrollRow << 4;
                                subCursor +=  8 * (animFrame - 3);
                                subCursor -= 32;
                                graphics.setClip(cursor, subCursor, 16, 32);
                                graphics.drawImage(canvas.npcImage, cursor, subCursor, 20);
                                break;

                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                cursor = 11 - canvas.scrollCol - 1 << 4;
                                subCursor = 10 - canvas.scrollRow << 4;
                                subCursor -= 16;
                                // The piece moves left 8 pixels per frame from frame 9 and holds
                                // at frame 12. For example, frame 9 subtracts 8 and frames 12..14
                                // subtract 32. The -48 image offset picks a different cell of
                                // npcImage inside the clip.
                                cursor -= 8 * ((animFrame > 12  ? (byte) 12 : animFrame) - 8);
                                graphics.setClip(cursor, subCursor, 16, 16);
                                graphics.drawImage(canvas.npcImage, cursor - 48, subCursor - 48, 20);
                                break;
                        }

                        // From frame 2 on, a second 16x16 piece is drawn at map column 7. It sits
                        // 2 pixels higher on odd frames.
                        if (animFrame > 1)
                        {
                            cursor = 8 - canvas.scrollCol - 1 << 4;
                            subCursor = 10 - canvas.scrollRow << 4;
                            subCursor -= animFrame % 2 * 2;
                            subCursor -= 16;
                            graphics.setClip(cursor, subCursor, 16, 16);
                            graphics.drawImage(canvas.npcImage, cursor - 48, subCursor  - 16, 20);
                            return;
                        }

                        return;

                    case 12:
                        state = 6;
                        // 65 is above 64, so state 6 releases resources and sets gameState to 1.
                        animFrame = 65;
                        return;

                    default:
                        state = 6;
                }
                return;

            case 5:
                // Applies the event's flag results: each non-empty condition is written into
                // flagBytes.
                for(cursor = 0; cursor < conditions.length; cursor++ )
                {
                    if (conditions[cursor][0] != 0) canvas.flagBytes[conditions[cursor][0]] = (byte) conditions[cursor][1];
                }
                for(cursor = 0; cursor < actionCodes.length; cursor++ )
                {
                    if (actionValues[cursor] != 0)
                    {
                        switch (actionCodes[cursor] / 1000)
                        {
                            case 1:
                                // For code 1069 the value selects an effect rather than a
                                // quantity, and the break below keeps it out of itemCounts.
                                if (actionCodes[cursor] - 1000 == 69)
                                {
                                    switch (actionValues[cursor])
                                    {
                                        case 3:
                                            canvas.unitStats[1][0] = 0;
                                            break;

                                        case 1:
                                        case 2:{

                                            // Sets column 0 of hero 1 or 2 to 1, clears
                                            // messageText and appends a message built from that
                                            // hero's name.
                                            canvas.unitStats[actionValues[cursor]][0] = 1;
                                        canvas.messageText = "";
                                        String message = canvas.heroNames[actionValues[cursor]] + "加入队伍";
                                        canvas.appendMessage(message , -1);
                                        // The hero gains levels until it is one below unit 0. For
                                        // example, unit 0 at level 10 and the hero at level 3 give
                                        // 6 levels, ending at 9. Zero or a negative value adds
                                        // none.
                                        pendingCount = canvas.unitStats[0][1] - canvas.unitStats[actionValues[cursor]][1] - 1;
                                    for(subCursor = 0; subCursor < pendingCount; subCursor++)
                                    {
                                        ++canvas.unitStats[actionValues[cursor]][1];
                                            // Each level adds columns 10..15 onto columns 4..9.
                                            for(colIndex = 4; colIndex < 10; colIndex++)
                                            {
                                                canvas.unitStats[actionValues[cursor]][colIndex] += canvas.unitStats[actionValues[cursor]][colIndex + 6];
                                            }
                                            // Levels 5, 14 and 23 set column 23, 24 or 25
                                            // respectively (23 + level / 9).
                                            if (canvas.unitStats[actionValues[cursor]][1] % 9 == 5 && canvas.unitStats[actionValues[cursor]][1] <= 24)
                                            {
                                                    canvas.unitStats[actionValues[cursor]][23 + canvas.unitStats[actionValues[cursor]][1] / 9] = 1;
                                            }
                                        }
                                        // At level 1 there is no table entry, so heroExp is left
                                        // unchanged.
                                        if (canvas.unitStats[actionValues[cursor]][1] - 2 >= 0) canvas.heroExp[actionValues[cursor]] = canvas.expTable[canvas.unitStats[actionValues[cursor]][1] - 2];
                                        // Copies columns 4 and 5 into columns 2 and 3 after the
                                        // level-ups.
                                        canvas.unitStats[actionValues[cursor]][2] = canvas.unitStats[actionValues[cursor]][4];
                                        canvas.unitStats[actionValues[cursor]][3] = canvas.unitStats[actionValues[cursor]][5];
                                            break;
                                    }

                                // Value 88 copies columns 4 and 5 into columns 2 and 3 for units
                                // 0..2.
                                case 88:
                                    for(subCursor = 0; subCursor < 3; subCursor++)
                                    {
                                        canvas.unitStats[subCursor][2] = canvas.unitStats[subCursor][4];
                                        canvas.unitStats[subCursor][3] = canvas.unitStats[subCursor][5];
                                    }
                                    break;

                                // Value 10, 11 or 12 picks the animation for state 4, which
                                // restarts from frame 0.
                                case 10:
                                case 11:
                                case 12:
                                    animType = (byte)  actionValues[cursor];
                                    animFrame = 0;
                                    break;
                                }

                                    break;
                                }

                                // Any other 1xxx code adds the value to that item's count. A
                                // negative value lowers it.
                                canvas.itemCounts[actionCodes[cursor] - 1000][0] += actionValues[cursor];
                                break;

                            // Codes 2000..2002 set the three encounter enemy slots, and 2010 sets
                            // their count. Other 2xxx codes are ignored, as is every thousand
                            // except 1 and 2.
                            case 2:
                                switch (actionCodes[cursor] - 2000)
                                {
                                    case 0:
                                    case 1:
                                    case 2:
                                        canvas.encounterEnemies[actionCodes[cursor] - 2000] = (byte) actionValues[cursor];
                                        break;

                                    case 10:
                                        canvas.encounterEnemyCount = (byte) actionValues[cursor];
                                        break;

                                    case 11:
                                        // Stored as ten times the value, so 5 becomes 50.
                                        canvas.encounterChance = (short) (actionValues[cursor] * 10);
                                        break;
                                }
                                break;
                        }
                    }
                }

                // The same patch as applyTiles, but written without checking conditions. Note that
                // a tile's col is used as the first map index.
                for(cursor = 0; cursor < tileCount; cursor++)
                {
                    canvas.groundMap[tiles[cursor][1]][tiles[cursor][2]] = tiles[cursor][0];
                    canvas.layerMap[tiles[cursor][1]][tiles[cursor][2]] = tiles[cursor][3];
                    canvas.cellTypeMap[tiles[cursor][1]][tiles[cursor][2]] = tiles[cursor][4];
                }

                state = 4;
                return;

            case 6:
                // Sets the player position before loading, so the new level sees the exit
                // coordinates.
                if (exitLevel > 0)
                {
                    canvas.playerCol = exitX;
                    canvas.playerRow = exitY;
                    canvas.loadLevel(exitLevel);
                }

                // The event is reset before chaining, so it can run again and scriptRunning is
                // cleared. A chained event still in state 0 sets scriptRunning back to true.
                state = 0;
                rewardShown = 0;
                canvas.scriptRunning = false;
                if (nextEventId >= 0)
                {
                    for(cursor = 0; cursor < canvas.eventCount; cursor++)
                    {
                        // Runs the first actor whose elementId equals nextEventId within this same
                        // update.
                        if (canvas.events[cursor].elementId == nextEventId)
                        {
                            canvas.eventIndex = (byte) cursor;
                            canvas.events[cursor].update(canvas, graphics);
                            break;
                        }
                    }
                }

                // Only sequence 12 sets a value above 64 in this code. animFrame is not reset
                // here.
                if (animFrame > 64)
                {
                    canvas.releaseResources();
                    canvas.gameState = 1;
                    canvas.subState = 0;
                }
                break;
        }
    }

    public final void applyTiles(BattleCanvas canvas )
    {
        // Lets the tile patch be reapplied outside update once all the event's condition flags
        // match. Without conditions nothing is applied.
        if (conditionsMet(canvas))
        {
            for(cursor = 0; cursor < tileCount; cursor++)
            {
                canvas.groundMap[tiles[cursor][1]][tiles[cursor][2]] = tiles[cursor][0];
                canvas.layerMap[tiles[cursor][1]][tiles[cursor][2]] = tiles[cursor][3];
                canvas.cellTypeMap[tiles[cursor][1]][tiles[cursor][2]] = tiles[cursor][4];
            }
        }
    }

}
