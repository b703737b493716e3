package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Animation;
import unnamed.GameData;
import unnamed.MainMidlet;
import unnamed.ResourceLoader;
import unnamed.StringTable;
import unnamed.UiUtil;
import unnamed.Widget;
import unnamed.WrappedTextBox;

@RunWith(MidletRunner.class)
public class GameMidletTest
{
	@Test
	public void theStartClassShowsTheGameScreenAfterTheLogo() throws Exception
	{
		final GameScreen screen = Game.start();
		assertSame(MainMidlet.currentScreen, Display.getDisplay(MainMidlet.instance).getCurrent());
		assertNotNull(GameData.source);
		assertNotNull(screen.mainScene);
	}

	@Test
	public void theResourceReadersTakeWholeRecords() throws Exception
	{
		// strings and collision bits from a stream that gives fewer bytes than asked for
		final StringTable strings = StringTable.load(trickle(new byte[] {2, 3, 'a', 'b', 'c', 2, 'd', 'e'}));
		assertEquals("abc", strings.getString(0));
		assertEquals("de", strings.getString(1));
		final Animation map = Animation.load(trickle(packed(new int[] {2, 0, 16, 16, 5, 1, 1, 2, 3, 4, 5, 0x10, 0x20, 0, 16, 16, 3, 1, 1, 1, 1, 0})));
		assertEquals(0x20, map.layers[0].collisionBits[1]);
		assertEquals(3, map.layers[1].columns);
		// a widget that includes another resource with handlers and children, and has its own
		final ResourceLoader loader = new ResourceLoader()
		{
			public InputStream openStream(final int id)
			{
				return new ByteArrayInputStream(packed(new int[] {1, 1, 16, 20, 1, 1, 1, 1, 20, 1, 1, 1, 16, 21, 0, 0}));
			}
		};
		final Widget root = Widget.load(Game.start(), new ByteArrayInputStream(packed(new int[] {1, 0, 0, 2, 1, 1, 40, 7, 1, 0, 1, 0, 5, 1, 1, 1, 16, 30, 0, 0, 1, 1, 16, 40, 0, 0})), loader);
		assertEquals(20, root.children[0].id);
		assertEquals(21, root.children[0].children[0].id);
		assertEquals(40, root.children[1].id);
	}

	@Test
	public void theTextBoxPagesBreaksAndCentresItsText() throws Exception
	{
		// a box of two lines (scene 101 made by the screen), 100 wide
		final WrappedTextBox box = (WrappedTextBox) Widget.load(Game.start(), new ByteArrayInputStream(packed(new int[] {1, 0, 0, 1, 5, 101, 2, 2, 100, 3, 2 * UiUtil.lineHeight, 0, 0})), null).children[0];
		final StringBuffer longText = new StringBuffer();
		for (int i = 0; i < 100; i++)
		{
			longText.append("abcdef");
		}
		box.text = longText.toString();
		box.layoutText();
		assertEquals(10, box.pageCount);
		while (box.nextPage())
		{
		}
		paint(box);
		// a line break that fills the page: the next page starts after it, so a full line there
		// stays on that page
		final StringBuffer full = new StringBuffer("ab|ncd|n");
		for (int width = UiUtil.font.charWidth('n'); width <= 100; width += UiUtil.font.charWidth('n'))
		{
			full.append('n');
		}
		box.text = full.append("|nz").toString();
		box.layoutText();
		assertEquals(2, box.pageCount);
		box.nextPage();
		assertTrue(paint(box).endsWith("nz"));
		// a centred line that wraps: each character in its place, the second line centred too
		final String letters = "abcdefghijklmnopqrstuvwxyz";
		int fit = 0;
		for (int width = 0; width <= 100; fit++)
		{
			width += UiUtil.font.charWidth(letters.charAt(fit));
		}
		box.text = "|m" + letters.substring(0, fit + 1);
		box.layoutText();
		final String drawn = paint(box);
		assertEquals(box.text.substring(2), drawn);
		final int second = drawn.length() - 2;
		assertTrue(lines[second] > lines[second - 1]);
		assertTrue(xs[second] > 0);
		assertEquals(xs[second] + UiUtil.font.charWidth(drawn.charAt(second)), xs[second + 1]);
	}

	private static final int[] xs = new int[64];
	private static final int[] lines = new int[64];

	/** Paints the box's page; returns the characters drawn, their x and y in xs and lines. */
	private static String paint(final WrappedTextBox box) throws Exception
	{
		final StringBuffer drawn = new StringBuffer();
		final Method paintText = WrappedTextBox.class.getDeclaredMethod("paintText", new Class[] {Graphics.class});
		paintText.setAccessible(true);
		paintText.invoke(box, new Object[] {new Graphics()
		{
			public void setColor(final int colour)
			{
			}

			public void setFont(final Font font)
			{
			}

			public void drawChar(final char c, final int x, final int y, final int anchor)
			{
				xs[drawn.length()] = x;
				lines[drawn.length()] = y;
				drawn.append(c);
			}
		}});
		return drawn.toString();
	}

	/** A stream that gives at most one byte a read, as a stream may. */
	private static InputStream trickle(final byte[] bytes)
	{
		return new ByteArrayInputStream(bytes)
		{
			public synchronized int read(final byte[] b, final int off, final int len)
			{
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	/** Packed ints (ResourceLoader.readPackedInt) of -64 to 8191. */
	private static byte[] packed(final int[] values)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] < 64)
			{
				out.write(values[i] & 0x7F);
			}
			else
			{
				out.write(0x80 | values[i] >> 8);
				out.write(values[i] & 0xFF);
			}
		}
		return out.toByteArray();
	}
}
