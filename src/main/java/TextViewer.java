/*
 * Shows a scrollable block of text from a type-1 resource. The constructor only counts lines: with
 * a 0xFFFE marker the text is UTF-16LE and lines are counted by reading them, otherwise the first
 * byte holds the count. loadText copies the lines into one buffer separated by '\n', and every
 * paint splits it again, drawing only the lines in the scroll window plus an optional border and
 * scrollbar. setBounds must run before setAlignment and scrolling, since they use lineHeight and
 * visibleLines. handleInput returns the indices given to setSelection.
 */
import javax.microedition.lcdui.Graphics;

public final class TextViewer {
    public int left;
    public int top;
    public int width;
    public int height;
    public int alignment;
    public int resourceId;
    public int lineCount;
    public int visibleLines;
    public int scrollOffset;
    public int selectedIndex;
    public int cancelIndex;
    public int textColor;
    public int backColor;
    public boolean unicode;
    public int lineHeight;
    public byte[] textBytes;
    public char[] textChars;
    public int readPos;
    public boolean loaded;

    public TextViewer(GameCanvas canvas, int id) {
        resourceId = id;
        DataReader reader = new DataReader(resourceId, 1);
        unicode = false;
        reader.rewind();

        // Метка 0xFFFE: текст записан в UTF-16LE
        char header = (char) (((reader.readByte() & 0xFF) << 8) + (reader.readByte() & 0xFF));
        lineCount = 0;

        if (header != 0xFFFE) {
            reader.rewind();
            // The byte form stores the line count in its first byte, unsigned.
            lineCount = reader.readUnsignedByte();
        } else {
            unicode = true;
            int size = 0;
            char[] line = reader.readString();
            // Lines are counted until readString returns an empty one.
            while (line.length != 0) {
                lineCount++;
                if (size >= reader.getSize()) break;
                line = reader.readString();
            }
        }

        scrollOffset = 0;
        textColor = 0x000000;
        backColor = 0xFFFFFF;
        loaded = false;
        reader.clear();
        reader = null;
    }

    public final void resetPos() {
        readPos = 0;
    }

    public final void loadText() {
        DataReader reader = new DataReader(resourceId, 1);
        reader.rewind();

        int textSize = reader.getSize();
        // Skips the marker in UTF-16LE form; the byte form skips four bytes, the count byte among
        // them.
        if(unicode) reader.readBytes(2);
        else reader.readBytes(4);

        if (!unicode) {
            // Sized to the raw resource plus one; each stored line with its '\n' takes no more
            // room than its encoded line.
            textBytes = new byte[textSize + 1];
        } else {
            textChars = new char[textSize + 1];
        }

        int index = 0;
        for (int i = 0; i < lineCount; i++) {
            byte[] bytes = null;
            char[] chars = null;

            if (!unicode) {
                bytes = reader.readLine();
            } else {
                chars = reader.readString();
            }

            if (!unicode) {
                for (int j = 0; j < bytes.length; j++) {
                    textBytes[j + index] = bytes[j];
                }
                // '\n' replaces the line terminator so readByteLine and readCharLine can split the
                // buffer again.
                textBytes[index + bytes.length] = '\n';
                index += bytes.length + 1;
            } else {
                for (int j = 0; j < chars.length; j++) {
                    textChars[j + index] = chars[j];
                }
                textChars[index + chars.length] = '\n';
                index += chars.length + 1;
            }
        }
        reader.clear();
        reader = null;
        resetPos();
        loaded = true;
    }

    public final void release() {
        textBytes = null;
        textChars = null;
    }

    public final int getLineCount() {
        return lineCount;
    }

    public final boolean isUnicode() {
        return unicode;
    }

    public final void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
        // Two pixels of spacing per line; a 14-pixel font in a box 100 pixels tall gives 16-pixel
        // rows and 6 visible lines.
        lineHeight = GameCanvas.currentFont.getHeight() + 2;
        visibleLines = height / lineHeight;
    }

    public final void setAlignment(int align) {
        alignment = align;
        // Flag 8 gives up one row of the box.
        if ((alignment & 8) == 8) {
            visibleLines = height / lineHeight - 1;
        }
    }

    public final void setSelection(int select, int cancel) {
        selectedIndex = select;
        cancelIndex = cancel;
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final void setBackColor(int color) {
        backColor = color;
    }

    public final int handleInput() {
        if (!loaded) {
            return -1;
        }

        switch (GameCanvas.heldKey) {
            case 2:
                scrollUp();
                break;
            case 8:
                scrollDown();
                break;
        }

        switch (GameCanvas.pressedKey) {
            case 1:
            case 10:
                GameCanvas.pressedKey = 0;
                return selectedIndex;
            case 3:
                GameCanvas.pressedKey = 0;
                return cancelIndex;
            default:
                return -1;
        }
    }

    public final void paint(Graphics g) {
        if (!loaded) {
            return;
        }

        int x = 0;

        g.setClip(left, top, width, height);
        // A back color of -1 leaves the background undrawn.
        if (backColor != -1) {
            g.setColor(backColor);
            g.fillRect(left, top, width, height);
        }

        // Every line is read on each paint, even when not drawn, so readPos reaches the later
        // lines in order.
        resetPos();
        for (int i = 0; i < lineCount; i++) {
            byte[] bytes = null;
            char[] chars = null;

            if (!unicode) {
                bytes = readByteLine();
            } else {
                chars = readCharLine();
            }

            String line = "";
            if (!unicode) {
                line = new String(bytes);
            } else {
                line = new String(chars);
            }

            x = left;
            // Flag 16 centers each line across the full screen width, not the box.
            if ((alignment & 16) == 16) {
                x = (GameCanvas.screenWidth - GameCanvas.currentFont.stringWidth(line)) >> 1;
            }

            g.setColor(textColor);
            g.setFont(GameCanvas.currentFont);
            // Lines scrollOffset through scrollOffset + visibleLines are drawn; the clip set above
            // cuts off any row past the box.
            if (i >= scrollOffset && i <= scrollOffset + visibleLines) {
                g.drawString(line, x, top + 2 + (i - scrollOffset) * lineHeight,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Flag 4 adds a border around the box.
        if ((alignment & 4) == 4) {
            g.setColor(textColor);
            g.drawRect(left, top, width - 1, height - 1);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (visibleLines < lineCount) {
            g.setColor(textColor);
            g.drawRect(left + width - 5, top, 4, height - 1);
            // Thumb position and length scale with the scroll window: height 100, 20 lines, 5
            // visible and offset 10 put the thumb at top + 50 with length 99 × 5 / 20 = 24.
            g.fillRect(left + width - 4, top + height * scrollOffset / lineCount, 3,
                    (height - 1) * visibleLines / lineCount);
        }
    }

    public final void scrollInput() {
        if (!loaded) {
            return;
        }

        switch (GameCanvas.pressedKey) {
            case 2:
                scrollUp();
                break;
            case 8:
                scrollDown();
                break;
        }
    }

    public final void onShow() {}

    public final void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    /**
     * Stops once the last line is inside the window.
     */
    public final void scrollDown() {
        if (scrollOffset + visibleLines < lineCount) {
            scrollOffset++;
        }
    }

    /**
     * Returns the bytes from readPos up to the next '\n' and moves readPos past it.
     */
    public final byte[] readByteLine() {
        int length = 0;
        for (int i = readPos; i < textBytes.length; i++) {
            if (textBytes[i] == '\n') {
                break;
            }
            length++;
        }

        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = textBytes[readPos + i];
        }

        readPos += length + 1;
        return result;
    }

    public final char[] readCharLine() {
        int length = 0;
        for (int i = readPos; i < textChars.length; i++) {
            if (textChars[i] == '\n') {
                break;
            }
            length++;
        }

        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = textChars[readPos + i];
        }

        readPos += length + 1;
        return result;
    }
}
