/*
 * Computes each line's fold level from the previous line's level plus the braces and block-comment
 * markers found on that previous line. getFoldLevel asks the buffer for the level of line - 1,
 * adjusts it by scanning that line's text, and returns the result, so a line's level reflects
 * everything opened or closed above it.
 */
package textComponent.buffer.foldHandler;

import java.util.regex.Pattern;

import javax.swing.text.Segment;

import textComponent.buffer.Buffer;

/**
 * A default fold handler.
 */
public class DefaultFoldHandler implements FoldHandler {

    private Buffer buffer;

    /**
     * initialization.
     * @param buffer The buffer for this handler.
     */
    public DefaultFoldHandler(Buffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Get the fold level of the line.
     * @param line The line number.
     * @return The fold level.
     */
    public int getFoldLevel(int line) {
        if (line == 0) {
            return 0;
        }
        
        int base = buffer.getFoldLevel(line - 1);

        // handle the previous line.
        Segment seg = new Segment();
        buffer.getLineText(line - 1, seg);
        int len = seg.offset + seg.count;
        for (int i = seg.offset; i < len; i++) {
            switch (seg.array[i]) {
                case '{':
                    base++;
                    break;
                case '}':
                    if (base > 0) {
                        base--;
                    }
                    break;
                case '/':
                    // A "//" ends the scan, so braces after a line comment on the same line are
                    // not counted.
                    if (i + 1 < len && seg.array[i + 1] == '/') {
                        return base;
                    } else if (i + 1 < len && seg.array[i + 1] == '*') {
                        base++;
                        i++;
                    }
                    break;
                case '*':
                    if (i + 1 < len && seg.array[i + 1] == '/') {
                        if (base > 0) {
                            base--;
                            i++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return base;
    }

    /**
     * Get the min fold level.
     * @return Min fold level.
     */
    public int getMinFoldLevel() {
        return minFoldLevel;
    }

    private static final int minFoldLevel = 0;

    public static void main(String[] args) {
        Pattern p = Pattern.compile("[:xdigit:]+");
        System.out.println(p.matcher("123").matches());
    }
}
