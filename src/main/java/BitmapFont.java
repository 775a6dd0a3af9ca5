/*
 * Loads a fixed-width bitmap font and draws text with it. `load` reads a character list from a
 * resource and opens the PNG that has the same base name. Every glyph gets an equal slot of the
 * strip's width, and its height comes from the caller. `drawString` moves the start point for the
 * anchor, then copies one slot per character.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's text renderer: the .fnt file lists the characters of a glyph strip
// in order, the strip is the .png beside it, each glyph as wide as the strip / count.
final class BitmapFont
{
    private Image strip;
    private String characters;
    private int glyphWidth, glyphHeight;

    private BitmapFont()
    {
    }

    /**
     * Each byte becomes one character, and CR and LF are dropped, so the list must be single-byte
     * text. The path needs a '.' to build the PNG name. A strip 480 pixels wide listing 48
     * characters gives glyphWidth 10. An empty list makes the division throw ArithmeticException.
     */
    static BitmapFont load(String path, int height) throws IOException
    {
        InputStream in = BitmapFont.class.getResourceAsStream(path);
        if (in == null)
            throw new IOException(path);
        StringBuffer chars = new StringBuffer();
        int c;
        while ((c = in.read()) != -1)
        {
            if (c != '\n' && c != '\r')
                chars.append((char) c);
        }
        in.close();
        BitmapFont font = new BitmapFont();
        font.characters = chars.toString();
        font.strip = Image.createImage(path.substring(0, path.lastIndexOf('.')) + ".png");
        font.glyphWidth = font.strip.getWidth() / font.characters.length();
        font.glyphHeight = height;
        return font;
    }

    /**
     * With glyphWidth 10, "ABC" at x 100 with HCENTER gives width 30 and starts at x 85.
     * Characters not in the list draw nothing but still take their slot.
     */
    final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        int width = text.length() * glyphWidth;
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= glyphHeight;
        for (int i = 0; i < text.length(); i++)
        {
            int index = characters.indexOf(text.charAt(i));
            if (index >= 0)
                g.drawRegion(strip, index * glyphWidth, 0, glyphWidth, glyphHeight, 0,
                        x + i * glyphWidth, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
