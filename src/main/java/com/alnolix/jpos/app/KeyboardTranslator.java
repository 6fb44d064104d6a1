/*
 * Turns a stream of keypad key codes into typed text by multi-tap entry. A key code is looked up
 * in the key map, and its position there picks a row of the keyboard table. The row's first value
 * is appended to the input. Each toggle press then steps along that row, skipping zeros and
 * wrapping, and overwrites the last character. Enter ends the cycle, backspace drops a character,
 * clear empties the input, and an unknown code only ends the cycle. Row and column persist between
 * calls, so keystrokes must arrive in the order pressed.
 */
package com.alnolix.jpos.app;

public final class KeyboardTranslator {

    public static final int EC3K_KEY_0 = 0x30;
    public static final int EC3K_KEY_1 = 0x31;
    public static final int EC3K_KEY_2 = 0x32;
    public static final int EC3K_KEY_3 = 0x33;
    public static final int EC3K_KEY_4 = 0x34;
    public static final int EC3K_KEY_5 = 0x35;
    public static final int EC3K_KEY_6 = 0x36;
    public static final int EC3K_KEY_7 = 0x37;
    public static final int EC3K_KEY_8 = 0x38;
    public static final int EC3K_KEY_9 = 0x39;
    public static final int EC3K_KEY_ENTER = 0x0D;
    public static final int EC3K_KEY_ALPHA = 0x1A;
    public static final int EC3K_KEY_BACKSPACE = 0x08;
    public static final int EC3K_KEY_CLEAR = 0x18;
    public static final int EC3K_KEY_POUND = 0x23;
    public static final int EC3K_KEY_ASTERISK = 0x2A;

    public static final int VK_ASTERISK = EC3K_KEY_ASTERISK;
    public static final int VK_POUND = EC3K_KEY_POUND;

    /**
     * Each row is one key. Column 0 is the key's own code, so the first press types the digit
     * itself (0x32 is '2'), and later columns are what toggling yields, with 0 marking an empty
     * slot. Row order must match ia3KDefaultKeyMap, because the key map index is used as the row.
     */
    private static final int[][] ia3KDefaultKeyboard = {
        // numbers
        { EC3K_KEY_0, 'm', ' ', 0 },
        { EC3K_KEY_1, 'Q', 'Z', '.' },
        { EC3K_KEY_2, 'A', 'B', 'C' },
        { EC3K_KEY_3, 'D', 'E', 'F' },
        { EC3K_KEY_4, 'G', 'H', 'I' },
        { EC3K_KEY_5, 'J', 'K', 'L' },
        { EC3K_KEY_6, 'M', 'N', '0' },
        { EC3K_KEY_7, 'P', 'R', 'S' },
        { EC3K_KEY_8, 'T', 'U', 'V' },
        { EC3K_KEY_9, 'W', 'X', 'Y' },
        { EC3K_KEY_ASTERISK, ',', 0, 0},
        { EC3K_KEY_POUND, 0, 0, 0},

    };

    private static final int[] ia3KDefaultKeyMap = {
        EC3K_KEY_0, EC3K_KEY_1, EC3K_KEY_2, EC3K_KEY_3, EC3K_KEY_4,
        EC3K_KEY_5, EC3K_KEY_6, EC3K_KEY_7, EC3K_KEY_8, EC3K_KEY_9,
        EC3K_KEY_ASTERISK, EC3K_KEY_POUND
    };

    public static final int EC21K_KEY_0 = 0x30;
    public static final int EC21K_KEY_1 = 0x31;
    public static final int EC21K_KEY_2 = 0x32;
    public static final int EC21K_KEY_3 = 0x33;
    public static final int EC21K_KEY_4 = 0x34;
    public static final int EC21K_KEY_5 = 0x35;
    public static final int EC21K_KEY_6 = 0x36;
    public static final int EC21K_KEY_7 = 0x37;
    public static final int EC21K_KEY_8 = 0x38;
    public static final int EC21K_KEY_9 = 0x39;

	public static final int EC21K_KEY_CANCEL = 0x0A;
	public static final int EC21K_KEY_CLEAR = 0x0B;
	public static final int EC21K_KEY_ENTER = 0x0D;
    public static final int EC21K_KEY_YES = 0x23;
    public static final int EC21K_KEY_NO = 0x2A;
    /**
     * F1 and F2 share codes 0x23 and 0x2A with YES and NO, so one keystroke carries both meanings.
     */
    public static final int EC21K_KEY_F1 = 0x23;
    public static final int EC21K_KEY_F2 = 0x2A;
    public static final int EC21K_KEY_F3 = 0x24;
    public static final int EC21K_KEY_F4 = 0x2E;

    // IU values for I6780 keyboard
    public static final int I6K_KEY_CANCEL = 0x3B;
    public static final int I6K_KEY_CLEAR = 0x3D;
    public static final int I6K_KEY_ENTER = 0x3A;
    public static final int I6K_KEY_YES = 0x23;
    public static final int I6K_KEY_NO = 0x2A;
    public static final int I6K_KEY_F1 = 0x40;
    public static final int I6K_KEY_F2 = 0x41;
    public static final int I6K_KEY_F3 = 0x42;
    public static final int I6K_KEY_F4 = 0x43;
    public static final int I6K_KEY_PF = 0x3F;
    public static final int I6K_KEY_OO = 0x3C;

    /**
     * Unlike the 3000 table there are no rows for '*' or '#', and row 0 ends in 0x97 rather than
     * 0, so toggling on the 0 key reaches it.
     */
    private static final int[][] ia21KDefaultKeyboard = {
        // numbers
        { EC21K_KEY_0, 'm', ' ', 0x97 },
        { EC21K_KEY_1, 'Q', 'Z', '.' },
        { EC21K_KEY_2, 'A', 'B', 'C' },
        { EC21K_KEY_3, 'D', 'E', 'F' },
        { EC21K_KEY_4, 'G', 'H', 'I' },
        { EC21K_KEY_5, 'J', 'K', 'L' },
        { EC21K_KEY_6, 'M', 'N', '0' },
        { EC21K_KEY_7, 'P', 'R', 'S' },
        { EC21K_KEY_8, 'T', 'U', 'V' },
        { EC21K_KEY_9, 'W', 'X', 'Y' }

    };

    private static final int[] ia21KDefaultKeyMap = {
        EC21K_KEY_0, EC21K_KEY_1, EC21K_KEY_2, EC21K_KEY_3, EC21K_KEY_4,
        EC21K_KEY_5, EC21K_KEY_6, EC21K_KEY_7, EC21K_KEY_8, EC21K_KEY_9,
    };

    public static final int ENCRYPT_2100 = 0;
    public static final int ENCHECK_3000 = 1;

    private int iLastKeystroke;
    private int iLastCharacter;

    private int[][] iaKeyboard;
    private int[] iaKeyMap;

    private int iEnterKey;
    private int iToggleKey;
    private int iBackspaceKey;
    private int iClearKey;

    private StringBuffer sInput;

    /**
     * -1 in both means no key is being cycled.
     */
    private int iKeyboardRow;
    private int iKeyboardCol;

    /**
     * Set once at construction. setKeyboard does not refresh them, and toggling wraps every row at
     * iNumCols.
     */
    private int iNumRows;
    private int iNumCols;


    public KeyboardTranslator(int[][] iaKeyboard, int[] iaKeyMap,
                              int iEnterKey, int iToggleKey,
                              int iBackspaceKey, int iClearKey) {
        this.iaKeyboard = iaKeyboard;
        this.iaKeyMap = iaKeyMap;
        this.iEnterKey = iEnterKey;
        this.iToggleKey = iToggleKey;
        this.iBackspaceKey = iBackspaceKey;
        this.iClearKey = iClearKey;

        iLastKeystroke = 0;
        iLastCharacter = 0;

        iKeyboardRow = -1;
        iKeyboardCol = -1;

        iNumRows = this.iaKeyboard.length;
        // Every row is assumed to be as wide as row 0; an empty table throws
        // ArrayIndexOutOfBoundsException here.
        iNumCols = this.iaKeyboard[0].length;

        sInput = new StringBuffer();
    }


    public KeyboardTranslator(int model) {

        switch (model) {

        case ENCRYPT_2100:
            iaKeyboard = ia21KDefaultKeyboard;
            iaKeyMap = ia21KDefaultKeyMap;
            iEnterKey = EC21K_KEY_ENTER;
            // This model gives toggle and backspace the F1 and F2 codes, and gives the clear role
            // to CANCEL (0x0A) rather than EC21K_KEY_CLEAR.
            iToggleKey = EC21K_KEY_F1;
            iBackspaceKey = EC21K_KEY_F2;
            iClearKey = EC21K_KEY_CANCEL;
            break;

        // Falls through to default, so every model value other than ENCRYPT_2100 gets the 3000
        // layout.
        case ENCHECK_3000:

        default:

            iaKeyboard = ia3KDefaultKeyboard;
            iaKeyMap = ia3KDefaultKeyMap;
            iEnterKey = EC3K_KEY_ENTER;
            iToggleKey = EC3K_KEY_ALPHA;
            iBackspaceKey = EC3K_KEY_BACKSPACE;

            iClearKey = EC3K_KEY_CLEAR;
            break;
        }

        iLastKeystroke = 0;
        iLastCharacter = 0;

        iKeyboardRow = -1;
        iKeyboardCol = -1;

        iNumRows = iaKeyboard.length;
        iNumCols = iaKeyboard[0].length;

        sInput = new StringBuffer();
    }


    public KeyboardTranslator(){

        this(ENCHECK_3000);
    }


    public void setKeyEnter(int iEnterKey) {
        this.iEnterKey = iEnterKey;
    }


    public void setKeyToggle(int iToggleKey) {
        this.iToggleKey = iToggleKey;
    }


    public void setKeyBackspace(int iBackspaceKey) {
        this.iBackspaceKey = iBackspaceKey;
    }

    public void setKeyClear(int iClearKey) {
        this.iClearKey = iClearKey;
    }

    public void setKeyMap(int[] iaKeyMap) {
        this.iaKeyMap = iaKeyMap;
    }

    public void setKeyboard(int[][] iaKeyboard) {
        this.iaKeyboard = iaKeyboard;
    }

    public int getLastKeystroke() {
        return iLastKeystroke;
    }

    public int getLastCharacter() {
        return iLastCharacter;
    }

    public String getInput() {
        return new String(sInput);
    }

    public void clearInput() {
        // Row and column are left as they were; the empty input alone makes a following toggle do
        // nothing.
        sInput.setLength(0);
        iLastCharacter = 0;
        iLastKeystroke = 0;
    }

    private boolean startNewKey(int iLastKeystroke) {

        // Find the new keyboard row (ie. new button is pressed)
        iKeyboardRow = 0;
        // Linear search: the index of the first matching code becomes the row. On a miss the row
        // ends at iaKeyMap.length, and the caller resets it to -1.
        while (iKeyboardRow < iaKeyMap.length && iaKeyMap[iKeyboardRow] != iLastKeystroke) {
            iKeyboardRow++;
        }

        // The index must also be a valid keyboard row, so a key map longer than the table cannot
        // index past it.
        return (iKeyboardRow < iaKeyMap.length && iKeyboardRow < iaKeyboard.length);
    }

    public void processKeystroke(int iLastKeystroke) {

        // Stored before any branch, so even an ignored toggle or an unknown key is what
        // getLastKeystroke reports.
        this.iLastKeystroke = iLastKeystroke;

        // Toggle button was pressed
        if (iLastKeystroke == iToggleKey) {

            // If no keys have been pressed yet, do nothing
            if (iKeyboardRow < 0 || sInput.length() == 0) {
                // With no active key, as at start or after enter or backspace, or with empty
                // input, as after clear, a toggle changes nothing.
                return;
            }

            // get the next col value that has a character mapped for it
            do {
                // Worked example on the 3000 table after pressing 0x32: toggles give 'A', 'B',
                // 'C', then the column wraps to 0 and '2' returns. On row 0 the zero in column 3
                // is skipped, so ' ' is followed by '0'. The loop ends only because some entry in
                // the row is nonzero.
                iKeyboardCol++;
                iKeyboardCol %= iNumCols;
                iLastCharacter = iaKeyboard[iKeyboardRow][iKeyboardCol];

            } while(iLastCharacter == 0);

            // Copy last character to the input string
            sInput.setCharAt(sInput.length() - 1, (char)iLastCharacter);

        } // Enter button was pressed
        else if (iLastKeystroke == iEnterKey) {

            // Enter adds nothing to the input. Pressing a digit always appends a new character,
            // with or without enter, since cycling happens only through toggle.
            iKeyboardCol = -1;
            iKeyboardRow = -1;

        } // Backspace button was pressed
        else if (iLastKeystroke == iBackspaceKey) {

            // Remove the last item from the input string
            if (sInput.length() > 0) {
                sInput.setLength(sInput.length() - 1);
            }

            iKeyboardRow = -1;
            iKeyboardCol = -1;

            iLastCharacter = 0;

        } // Clear button was pressed
        else if (iLastKeystroke == iClearKey) {

            clearInput();
            // clearInput zeroed iLastKeystroke, so this puts the clear key back as the last
            // keystroke.
            this.iLastKeystroke = iLastKeystroke;

        } else if (startNewKey(iLastKeystroke)) {

            iKeyboardCol = 0;
            iLastCharacter = iaKeyboard[iKeyboardRow][iKeyboardCol];

            // Add the character to the input string
            sInput.append((char)iLastCharacter);
        }
        else {

            // new keyboard was not found, so force a new start sequence
            iKeyboardCol = -1;
            iKeyboardRow = -1;

        }// end if startNewKey
    }


    public String toString() {
        return "KeyboardTranslator";
    }
}
