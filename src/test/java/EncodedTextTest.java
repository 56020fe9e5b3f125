/*
 * Checks EncodedText only through its public calls. The calls covered are compose, formatInt and
 * formatString filling backslash markers, append building a text from strings, ints and other
 * texts, compareTo ordering texts, and setText, setDigits and setValue building a padded caption.
 * Each test builds texts with the one-argument or the two-int constructor and compares the
 * toString output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * EncodedText as a caller composes and builds texts.
 */
public class EncodedTextTest {

    private static EncodedText text(String s) {
        return new EncodedText(s);
    }

    @Test
    public void composeReplacesMarkersAndKeepsOtherEscapes() {
        // Eighteen slots let index 17 exist, and only slots 0, 1 and 17 are filled. A marker whose
        // slot is null stays as written, as the \2 case below shows.
        EncodedText[] args = new EncodedText[18];
        args[0] = text("15");
        args[1] = text("20");
        args[17] = text("A");
        assertEquals("Score: 15 of 20", text("Score: \\0 of \\1").compose(args).toString());
        // A doubled backslash gives one backslash. A backslash followed by A takes args[17], since
        // 'A' minus '0' is 17.
        assertEquals("\\ and A", text("\\\\ and \\A").compose(args).toString());
        // 'q' minus '0' is 65, past the eighteen slots, so the marker keeps its backslash.
        assertEquals("kept \\q", text("kept \\q").compose(args).toString());
        assertEquals("a marker with no argument is kept", "3 of \\1", text("\\0 of \\1").formatInt(3).toString());
        assertEquals("15 \\2", text("\\0 \\2").compose(args).toString());
        assertEquals("n=42", text("n=\\0").formatInt(42).toString());
        assertEquals("hi you", text("hi \\0").formatString("you").toString());
    }

    @Test
    public void composeWithATwoByteArgumentGivesATwoByteText() {
        // Under the second argument 0, ł survives append, while under 1 it becomes ?, as the last
        // test shows. The composed text reports 0 as its encoding.
        EncodedText wide = new EncodedText(2, 0).append("\u0142");
        EncodedText result = text("x\\0y").compose(new EncodedText[] { wide });
        assertEquals("x\u0142y", result.toString());
        assertEquals(0, result.getEncoding());
    }

    @Test
    public void appendBuildsOnlyCompoundTexts() {
        // The text counts seven characters: "A", the four of -305, "b" and "0".
        EncodedText built = new EncodedText(20, 1).append("A").append(-305).append(text("b")).append(0);
        assertEquals("A-305b0", built.toString());
        assertEquals(7, built.length());
        // A text from the one-argument constructor does not grow: both appends leave "x".
        assertEquals("x", text("x").append("y").append(5).toString());
        // Both int extremes print in full, including MIN_VALUE, whose negation overflows an int.
        assertEquals("2147483647-2147483648", new EncodedText(30, 1).append(Integer.MAX_VALUE)
                .append(Integer.MIN_VALUE).toString());
    }

    @Test
    public void charactersAbove127GoThroughCharCodec() {
        assertEquals("caf\u00e9", new EncodedText(8, 1).append("caf\u00e9").toString());
        assertEquals("?", new EncodedText(2, 1).append("\u0142").toString());
        // An é held under encoding 1 keeps its value when appended into a text under 0.
        assertEquals("\u00e9", new EncodedText(2, 0).append(new EncodedText(2, 1).append("\u00e9")).toString());
    }

    @Test
    public void compareToOrdersByCodeThenLength() {
        // Texts order by the first differing character code. When one text is the other's prefix,
        // the shorter one comes first. Equal content compares 0 whichever constructor built it.
        assertTrue(text("abc").compareTo(text("abd")) < 0);
        assertTrue(text("ab").compareTo(text("abc")) < 0);
        assertTrue(text("b").compareTo(text("abc")) > 0);
        assertEquals(0, text("abc").compareTo(new EncodedText(5, 1).append("abc")));
    }

    @Test
    public void valuesArePaddedAfterThePrefix() {
        // A capacity of 4 holds the two-character prefix and two digits. Value 5 is padded to 05
        // after the prefix, while 12 fills both digits.
        EncodedText caption = new EncodedText(4, 1);
        caption.setText("X ");
        caption.setDigits(2);
        caption.setValue(5);
        assertEquals("X 05", caption.toString());
        caption.setValue(12);
        assertEquals("X 12", caption.toString());
        // With no setDigits call, value 3 prints as the single digit "3".
        EncodedText level = new EncodedText(1, 1);
        level.setValue(3);
        assertEquals("3", level.toString());
    }
}
