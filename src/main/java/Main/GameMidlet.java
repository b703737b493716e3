package Main;

import unnamed.GameData;
import unnamed.MainMidlet;
import unnamed.ResourceFile;

/**
 * The MIDlet a host starts: loads the game tables, then builds the game screen on its own resource
 * set ("ui"), so that the logo's resume() brings it up.
 */
public final class GameMidlet extends MainMidlet
{
	protected void startApp()
	{
		if (currentScreen == null)
		{
			GameData.loadGameData();
			currentScreen = new GameScreen(ResourceFile.open("ui"));
		}
		super.startApp();
	}
}
