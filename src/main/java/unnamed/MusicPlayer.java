/*
 * Plays looping MIDI background music from resources named /music/<track>.mid, one Player at a
 * time. playTrack compares the requested track with currentTrack and the player state, and closes
 * the old player through stopMusic. It then builds a realized, prefetched player, sets endless
 * looping and the volume, and starts it from the beginning. GameConfig.musicEnabled decides
 * whether anything plays. Media errors are logged, not thrown.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//游戏音乐播放器类
public final class MusicPlayer
{
	//音量
	private int volume = 50;
	//播放器对象
	private Player player;
	
	/**
	 * -1 means no track has been requested yet.
	 */
	public int currentTrack = -1;
	
	//创建播放器
	public final Player createPlayer( String musicId , String musicExtra ) throws Exception
    {
        // Any failure to load or prepare the resource is printed and returns null instead of a
        // player.
        try
        {
            //读取游戏音乐
            InputStream inputStream;
            //创建音乐播放器
            Player audioPlayer;
            //根据音乐播放器的音频源和媒体类型进行音乐播放器的创建
            (audioPlayer = Manager.createPlayer(inputStream = this.getClass().getResourceAsStream( musicId ) , musicExtra)).realize();
            //播放器缓冲器处理
            audioPlayer.prefetch();
            return audioPlayer;
        }
        catch (Exception ex)
        {
            ex.printStackTrace( );
        }
        return null;
    }
	
	//停止播放音乐
	public final void stopMusic()
	{
		try
		{
			//如果播放器为空或播放器状态已关闭就返回
			if ( this.player == null || this.player.getState() == Player.CLOSED )
			{
				return;
			}
			this.player.stop();
			this.player.close();
		}
		catch ( MediaException ex )
		{
			GameUtils.logMessage( "Stop BGSounds Error!" );
		}
	}
	
	//播放背景音乐
    public final void playTrack(int track)
    {
        try
        {
            boolean flag = false;
            if (this.currentTrack != track)
            {
                stopMusic();
            }
            //播放器是否在播放中
            if (this.player != null)
            {
                // After a track change, stopMusic has already closed the old player, so this reads
                // false and a new player is made.
                flag = (this.player.getState() == Player.STARTED ? true : false);
            }
            // The previous track is kept in a local so the check below can compare it after the
            // field is overwritten.
            int currentTrack = this.currentTrack;
            this.currentTrack = track;
            // Music plays only when GameConfig.musicEnabled is set. Otherwise any player is stopped.
            if (GameConfig.musicEnabled)
            {
            	//如果已在播放同一曲目音乐
                if (flag && currentTrack == track)
                {
                    return;
                }
                // The same track not playing, e.g. after a failed start, closes its old player too.
                stopMusic();
                //创建播放器
                this.player = createPlayer( new StringBuffer().append( "/music/" ).append( track ).append( ".mid" ).toString() , "audio/midi" );
                //设置无限循环播放
                this.player.setLoopCount( -1 );
                //音频控制接口
                VolumeControl volumeControl = (VolumeControl)((Controllable) player).getControl( "VolumeControl" );
                // VolumeControl levels run from 0 to 100, so 50 is half volume.
                volumeControl.setLevel( this.volume );
                GameUtils.logMessage( "翻放音乐:" + track );
                startPlayer( player );
            }
            else
            {
                stopMusic();
            }
        }
        catch (Exception ex)
        {
            GameUtils.logMessage( "音乐错误:" +  ex.getMessage() );
        }
    }
	
	//开启播放器
	private void startPlayer( Player player )
	{
		try
		{
			// In the MMAPI, a negative media time is treated as zero, so each new player starts
			// from its beginning.
			player.setMediaTime( -1L );
			//音乐开始播放
			player.start();
		}
		catch ( Exception e )
		{
			GameUtils.logMessage( "Play Error!" );
		}
	}

}
