package app.picture;

import com.evvania.app.entity.Music;

import java.util.List;

/**
 * The tracks of picture/music, kept for every screen that plays them.
 */
public class MusicManager {
    public static final MusicManager instance = new MusicManager();

    public List<Music> musicList = null;

    public static MusicManager getInstance() {
        return instance;
    }

    public List<Music> getMusicList() {
        return musicList;
    }

    public void setMusicList(List<Music> musicList) {
        this.musicList = musicList;
    }
}
