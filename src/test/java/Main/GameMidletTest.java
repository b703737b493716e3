package Main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameData;
import unnamed.MainMidlet;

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
}
