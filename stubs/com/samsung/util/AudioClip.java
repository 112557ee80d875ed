// Stand-in for the Samsung handset's sound API (com.samsung.util.AudioClip), which no registry serves.
// It plays nothing: it prints one line when a clip plays or stops, so a run shows the sound setting at work.
package com.samsung.util;

public class AudioClip
{
    private String path;

    public AudioClip(int type, String path)
    {
        this.path = path;
    }

    public static boolean isSupported()
    {
        return true;
    }

    public void play(int loop, int volume)
    {
        System.out.println("AudioClip play " + path);
    }

    public void stop()
    {
        System.out.println("AudioClip stop " + path);
    }
}
