package Main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener
{

	private Player player; //player for the music
	private VolumeControl volumeControl;
	

	public MidiPlayer(String filePath)
	{

		//get music file from the JAR file
		InputStream inputStream = getClass().getResourceAsStream(filePath); // Path of the midi
		// A missing resource is only logged; any failure below is caught, so player or
		// volumeControl may be left null.
		if (inputStream == null)
		{
			System.out.println("Error happens: InputStream not found " + filePath);
		}

		try
		{
			player = Manager.createPlayer(inputStream, "audio/midi"); //Create an object for playing music file
			player.realize();
			player.addPlayerListener(this);
			// Playback does not begin here; it starts only when setVolume gets a non-zero level.
			player.setLoopCount(9999); //repeat many times
			volumeControl =  (VolumeControl)player.getControl("VolumeControl");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//Sets the volume; a level of 0 stops the music, any other level starts it if needed
	public void setVolume(int newLevel)
	{
		volumeControl.setLevel(newLevel);
		try
		{
			if(volumeControl.getLevel()==0)
			{
				// stop() pauses in place; a later non-zero level resumes through start().
				player.stop();
			}
			else if ((volumeControl.getLevel()!=0) && !(player.getState() == Player.STARTED))
			{
				start();
			}
		}
		catch(Exception e)
		{}

		
	}

	private void start()
	{
		try
		{
			player.start(); //This will play the music
		}
		catch (MediaException e)
		{
			e.printStackTrace();
		}
	}

	
	//Listens to changes to the player; events are ignored
	public void playerUpdate(Player player, String event, Object eventData)
	{
	}

	
}
