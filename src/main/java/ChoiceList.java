/*
 * Loads a list of choices from two resources and lets the player step through it one item at a
 * time. Resource `index` holds the item count, each item's flags written as '+' sums, each item's
 * return value and two link entries per item. Resource `index + 1` holds the labels, either as
 * byte lines or as UTF-16LE after a 0xFFFE marker. Flag bit 2 marks the first item of a group, 16
 * the last, 4 hidden and 8 an item that returns its value. The cursor cycles inside a group and
 * skips hidden items. Confirming an item returns its value or jumps to a linked group, and paint
 * shows only the current label.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceList {

    /**
     * Index of the current item, used by paint, the move methods and buildVisible.
     */
    public int cursor = 0;
    public String[] labels;
    public int[] flags;
    public int[] values;
    /**
     * Two entries per item, the confirm link first and then the back link, each 1-based with 0
     * meaning no link.
     */
    public int[] offsets;
    public int lineHeight;
    /**
     * Filled by buildVisible with every index from the cursor through the next item flagged last;
     * visibleCount is the number of entries.
     */
    public int[] visibleIndices;
    public int visibleCount;

    public ChoiceList(GameCanvas canvas, int index) {
        DataReader reader = new DataReader(index, 0);

        // The first line is the item count as decimal text; readLineSkip2 steps over a two-byte
        // line terminator.
        int count = Integer.parseInt(new String(reader.readLineSkip2()));
        labels = new String[count];
        flags = new int[count];
        values = new int[count];
        offsets = new int[count << 1];

        for (int i = 0; i < count; i++) {
            flags[i] = 0;
        }

        // Флаги пункта записаны как сумма слагаемых через '+'
        for (int i = 0; i < count; i++) {
            byte[] data = reader.readLineSkip2();
            String segment;
            int startPos = 0;
            // Byte 43 is '+'; each segment before it is added in, so a line "2+16" gives flags 18:
            // first and last of its group.
            for (int j = 0; j < data.length; j++) {
                if (data[j] == 43) {
                    segment = new String(data, startPos, j - startPos);
                    startPos = j + 1;
                    flags[i] += Integer.parseInt(segment);
                    segment = null;
                }
            }
            // The text after the last '+', or the whole line when there is none, is the final
            // term.
            segment = new String(data, startPos, data.length - startPos);
            flags[i] += Integer.parseInt(segment);
            segment = null;
        }

        for (int i = 0; i < count; i++) {
            String temp = new String(reader.readLineSkip2());
            values[i] = Integer.valueOf(temp);
            temp = null;
        }

        // Reads 2 × count lines, so item i's links sit at offsets[2i] and offsets[2i + 1].
        for (int i = 0; i < (count << 1); i++) {
            String temp = new String(reader.readLineSkip2());
            offsets[i] = Integer.valueOf(temp);
            temp = null;
        }

        visibleIndices = new int[10];
        // The cursor is still 0 here, so the first group starting at item 0 is collected.
        buildVisible();
        reader.clear();

        reader = new DataReader(index + 1, 0);
        // Метка 0xFFFE: подписи записаны в UTF-16LE
        int marker = ((reader.readByte() & 0xFF) << 8) +
                (reader.readByte() & 0xFF);

        // Without the marker the two bytes are part of the first label, so the reader goes back to
        // the start.
        if (marker != 0xFFFE) {
            reader.rewind();
            for (int i = 0; i < count; i++) {
                labels[i] = new String(reader.readLineSkip2());
            }
        } else {
            // The marker bytes are already consumed, so each readString begins at a label's first
            // character.
            for (int i = 0; i < count; i++) {
                labels[i] = new String(reader.readString());
            }
        }
    }

    public final void release() {
        labels = null;
        flags = null;
        values = null;
        offsets = null;
    }

    public final void updateHeight() {
        lineHeight = GameCanvas.currentFont.getHeight();
    }

    public final void onHide() {}

    /**
     * Held keys 4 and 6 move the cursor; pressed key 1 or 10 confirms and 3 goes back. Returns -1
     * when nothing was chosen, a marked item's value, or 99 when back has no link.
     */
    public final int handleInput() {
        switch (GameCanvas.heldKey) {
            case 4:
                moveUp();
                break;
            case 6:
                moveDown();
                break;
        }

        switch (GameCanvas.pressedKey) {
            case 1:
            case 10:
                if (isMarked(cursor)) {
                    return values[cursor];
                }
                // Example: offsets[2 × cursor] = 5 gives start index 4; the cursor moves to item
                // 4, the group from 4 is rebuilt, and the cursor steps forward past hidden items
                // but never past the group's last item.
                if (getStartIndex(cursor) >= 0) {
                    cursor = getStartIndex(cursor);
                    buildVisible();
                    while (isHidden(cursor) && !isLast(cursor)) {
                        cursor++;
                    }
                }
                // Clearing the key stops the same press from being handled again on the next call.
                GameCanvas.pressedKey = 0;
                break;

            case 3:
                if (getEndIndex(cursor) >= 0) {
                    cursor = getEndIndex(cursor);
                    buildVisible();
                    while (isHidden(cursor) && !isLast(cursor)) {
                        cursor++;
                    }
                    GameCanvas.pressedKey = 0;
                    break;
                } else {
                    return 99;
                }
            default:
                return -1;
        }

        return -1;
    }

    /**
     * First walks back from the cursor to the item flagged 2 to find the group start.
     */
    public final void paint(Graphics g) {
        int startCursor = cursor;
        while (!isHeader(startCursor)) {
            startCursor--;
        }

        // Centers images[1] horizontally and puts its top at three quarters of the screen height;
        // with a 240 × 320 screen and a 200-pixel bar, x = 20 and y = 240.
        int x = (GameCanvas.screenWidth - GameCanvas.images[1].getWidth()) >> 1;
        int y = GameCanvas.screenHeight * 3 / 4;

        // If the cursor sits on a hidden item, it steps back, wrapping forward by visibleCount
        // when it passes the group start.
        while (isHidden(cursor)) {
            cursor--;
            if (cursor < startCursor) {
                cursor += visibleCount;
            }
        }
        g.drawImage(GameCanvas.images[1], x, y, Graphics.TOP | Graphics.LEFT);
        // Each clip shows half of images[2]: first its left half just left of the bar, then its
        // right half just right of it, by shifting the drawing half a width left.
        g.setClip(x - 1 - (GameCanvas.images[2].getWidth() >> 1), y,
                GameCanvas.images[2].getWidth() >> 1, GameCanvas.images[2].getHeight());
        g.drawImage(GameCanvas.images[2],
                x - 1 - (GameCanvas.images[2].getWidth() >> 1), y,
                Graphics.LEFT | Graphics.TOP);
        g.setClip(x + GameCanvas.images[1].getWidth() + 1, y, GameCanvas.images[2].getWidth() >> 1,
                GameCanvas.images[2].getHeight());
        g.drawImage(GameCanvas.images[2],
                x + GameCanvas.images[1].getWidth() + 1 - (GameCanvas.images[2].getWidth() >> 1), y,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0, 0, 0);

        // Offset that centers the label within the bar's width.
        int textX = (GameCanvas.images[1].getWidth() - GameCanvas.currentFont.stringWidth(labels[cursor])) >> 1;
        g.setFont(GameCanvas.currentFont);
        g.drawString(labels[cursor], x + textX, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Same cursor moves as handleInput but on a single key press instead of a held key.
     */
    public final void handleScroll() {
        switch (GameCanvas.pressedKey) {
            case 4:
                moveUp();
                break;
            case 6:
                moveDown();
                break;
        }
    }

    public final void onShow() {}

    /**
     * From a non-first item, steps back past hidden items; reaching a hidden first item wraps to
     * the group's last recorded item. From the first item, it wraps to that last item directly. If
     * every step lands on hidden items back to the group start, the cursor is restored.
     */
    public final void moveUp() {
        int originalCursor = cursor;

        if (!isHeader(cursor)) {
            cursor--;
            while (isHidden(cursor)) {
                if (isHeader(cursor)) {
                    cursor = visibleIndices[visibleCount - 1];
                    while (isHidden(cursor)) {
                        if (isHeader(cursor)) {
                            cursor = originalCursor;
                            return;
                        }
                        cursor--;
                    }
                    return;
                }
                cursor--;
            }
        } else {
            cursor = visibleIndices[visibleCount - 1];
            while (isHidden(cursor)) {
                if (isHeader(cursor)) {
                    cursor = originalCursor;
                    break;
                }
                cursor--;
            }
        }
    }

    /**
     * Mirror of moveUp: wraps to visibleIndices[0], the cursor position when buildVisible last
     * ran, and restores the cursor when only hidden items are found up to the last one.
     */
    public final void moveDown() {
        int originalCursor = cursor;

        if (!isLast(cursor)) {
            cursor++;
            while (isHidden(cursor)) {
                if (isLast(cursor)) {
                    cursor = visibleIndices[0];
                    while (isHidden(cursor)) {
                        if (isLast(cursor)) {
                            cursor = originalCursor;
                            return;
                        }
                        cursor++;
                    }
                    return;
                }
                cursor++;
            }
        } else {
            cursor = visibleIndices[0];
            while (isHidden(cursor)) {
                if (isLast(cursor)) {
                    cursor = originalCursor;
                    break;
                }
                cursor++;
            }
        }
    }

    public final int getStartIndex(int index) {
        // Links are 1-based, so a stored 0 yields -1, which callers treat as no link; a stored 3
        // yields item 2.
        return offsets[index << 1] - 1;
    }

    public final int getEndIndex(int index) {
        return offsets[(index << 1) + 1] - 1;
    }

    /**
     * Example: cursor 4 with item 6 flagged last gives visibleIndices {4, 5, 6} and visibleCount
     * 3.
     */
    public final void buildVisible() {
        visibleCount = 1;
        int pos = 0;
        int i = cursor;
        while (!isLast(i)) {
            visibleIndices[pos++] = i++;
            visibleCount++;
        }
        visibleIndices[pos++] = i;
    }

    public final boolean isMarked(int index) {
        return (flags[index] & 8) != 0;
    }

    public final boolean isHidden(int index) {
        return (flags[index] & 4) != 0;
    }

    public final void hide(int index) {
        if (!isHidden(index)) {
            flags[index] |= 4;
        }
    }

    public final void unhide(int index) {
        if (isHidden(index)) {
            // The XOR runs only when bit 4 is set, so it clears that bit.
            flags[index] ^= 4;
        }
    }

    public final boolean isHeader(int index) {
        return (flags[index] & 2) != 0;
    }

    public final boolean isLast(int index) {
        return (flags[index] & 16) != 0;
    }
}
