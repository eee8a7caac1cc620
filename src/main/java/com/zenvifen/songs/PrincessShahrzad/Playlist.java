/*
 * Models a playlist as an unchanging header plus an ordered track list, with two builders.
 * Serializer moves a playlist to and from a private app file in one fixed binary order: a
 * timestamp, six header strings, a track count, then four strings per track. read and write must
 * keep that order in step. Expander assembles a playlist in memory from parallel arrays. Both
 * builders keep a volatile State, so another thread can watch progress or cancel between tracks.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks in order.
 */
public class Playlist
{
  final String id;
  final String title;
  final String author;
  final String language;
  final String category;
  final String artwork;
  /**
   * Held as given: through a Serializer the playlist shares the serializer's list, while
   * Expander.build hands over a copy.
   */
  final List<AudioItem> tracks;

  /**
   * Takes the header and the track list reference that a finished read left in the serializer.
   */
  Playlist(Serializer paramSerializer, Context paramContext)
  {
    this(paramSerializer.id, paramSerializer.title, paramSerializer.author, paramSerializer.language, paramSerializer.category, paramSerializer.artwork, paramSerializer.tracks);
  }

  private Playlist(String paramId, String paramTitle, String paramAuthor, String paramLanguage, String paramCategory, String paramArtwork, List<AudioItem> paramList)
  {
    this.id = paramId;
    this.title = paramTitle;
    this.author = paramAuthor;
    this.language = paramLanguage;
    this.category = paramCategory;
    this.artwork = paramArtwork;
    this.tracks = paramList;
  }

  /**
   * Reads a playlist from an app file, or writes one with the time of writing as its timestamp.
   */
  static class Serializer
  {
    enum State
    {
      PENDING, RUNNING, FINISHED, FAILED, CANCELLED
    }

    /**
     * Volatile so that a CANCELLED set by another thread is seen by the read loop at its next
     * check.
     */
    volatile State state = State.PENDING;
    /**
     * Set only by read, from the file's first long; write stamps the current time instead of using
     * this value.
     */
    long timestamp;
    private String id;
    private String title;
    private String author;
    private String language;
    private String category;
    private String artwork;
    /**
     * Starts empty so that read can append to it; the copying constructor replaces it with the
     * playlist's own list, which write then walks.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    Serializer()
    {
    }

    Serializer(Playlist paramPlaylist)
    {
      this.id = paramPlaylist.id;
      this.title = paramPlaylist.title;
      this.author = paramPlaylist.author;
      this.language = paramPlaylist.language;
      this.category = paramPlaylist.category;
      this.artwork = paramPlaylist.artwork;
      this.tracks = paramPlaylist.tracks;
    }

    /**
     * A missing file throws FileNotFoundException before the state changes. A cancel stops the
     * read between tracks.
     */
    void read(Context paramContext, String paramFilename) throws IOException
    {
      // openFileInput throws before the try, so a missing file leaves the state PENDING and leaves
      // no stream to close.
      DataInputStream localDataInputStream = new DataInputStream(new BufferedInputStream(paramContext.openFileInput(paramFilename)));
      try
      {
        this.state = State.RUNNING;
        // Fields are read in exactly the order write emits them; each readUTF takes a two-byte
        // length and then modified UTF-8 bytes.
        this.timestamp = localDataInputStream.readLong();
        this.id = localDataInputStream.readUTF();
        this.title = localDataInputStream.readUTF();
        this.author = localDataInputStream.readUTF();
        this.language = localDataInputStream.readUTF();
        this.category = localDataInputStream.readUTF();
        this.artwork = localDataInputStream.readUTF();
        // A count of zero or less leaves the track list unchanged.
        int localCount = localDataInputStream.readInt();
        for (int i = 0; (i < localCount) && (this.state != State.CANCELLED); i++)
          this.tracks.add(new AudioItem(localDataInputStream.readUTF(), localDataInputStream.readUTF(), localDataInputStream.readUTF(), localDataInputStream.readUTF()));
        // A cancel keeps CANCELLED rather than becoming FINISHED, so the caller can tell a partial
        // list from a complete one.
        if (this.state != State.CANCELLED)
          this.state = State.FINISHED;
      }
      catch (IOException localIOException)
      {
        // A truncated file, for example an EOFException in the middle of a track, ends as FAILED,
        // and the exception still reaches the caller.
        this.state = State.FAILED;
        throw localIOException;
      }
      finally
      {
        // Runs on success, cancel and failure alike.
        localDataInputStream.close();
      }
    }

    void write(DataOutputStream paramDataOutputStream) throws IOException
    {
      paramDataOutputStream.writeLong(System.currentTimeMillis());
      writeString(paramDataOutputStream, this.id);
      writeString(paramDataOutputStream, this.title);
      writeString(paramDataOutputStream, this.author);
      writeString(paramDataOutputStream, this.language);
      writeString(paramDataOutputStream, this.category);
      writeString(paramDataOutputStream, this.artwork);
      // The count must equal the number of four-string groups that follow, because read loops
      // exactly that many times.
      paramDataOutputStream.writeInt(this.tracks.size());
      for (AudioItem localAudioItem : this.tracks)
      {
        writeString(paramDataOutputStream, localAudioItem.title);
        writeString(paramDataOutputStream, localAudioItem.path);
        writeString(paramDataOutputStream, localAudioItem.description);
        writeString(paramDataOutputStream, localAudioItem.type);
      }
    }

    // a field that was never set is written as an empty string
    private static void writeString(DataOutputStream paramDataOutputStream, String paramString) throws IOException
    {
      // writeUTF throws NullPointerException on null, so unset fields go out as empty strings, and
      // a null field comes back from a round trip as an empty string.
      paramDataOutputStream.writeUTF(paramString != null ? paramString : "");
    }

    boolean isCancelled()
    {
      return this.state == State.CANCELLED;
    }
  }

  /**
   * Builds a playlist from a header and the tracks given as parallel arrays. Without tracks it
   * builds the header alone.
   */
  static class Expander
  {
    enum State
    {
      PENDING, RUNNING, FINISHED, CANCELLED
    }

    /**
     * Volatile so that cancel from another thread stops a running addTracks loop between tracks.
     */
    volatile State state = State.PENDING;
    /**
     * Optional header fields, assigned directly before build; any left unset stay null in the
     * playlist.
     */
    String author;
    String language;
    String category;
    String artwork;
    private final String id;
    private final String title;
    private final List<AudioItem> tracks = new ArrayList<>();

    Expander(String paramId, String paramTitle)
    {
      this.id = paramId;
      this.title = paramTitle;
    }

    /**
     * One track per file; its title, description and type are the entries at the same index.
     */
    Expander addTracks(String[] paramFiles, String[] paramTitles, String[] paramDescriptions, String[] paramTypes)
    {
      // Only a PENDING builder moves to RUNNING, so addTracks after cancel keeps it CANCELLED and
      // adds nothing.
      if (this.state == State.PENDING)
        this.state = State.RUNNING;
      // The loop runs over paramFiles' length, so any shorter companion array throws
      // ArrayIndexOutOfBoundsException; two files with one title fail at index 1.
      for (int i = 0; (i < paramFiles.length) && (this.state != State.CANCELLED); i++)
        this.tracks.add(new AudioItem(paramTitles[i], paramFiles[i], paramDescriptions[i], paramTypes[i]));
      return this;
    }

    Playlist build()
    {
      // A cancelled builder yields null, which callers must check.
      if (isCancelled())
        return null;
      this.state = State.FINISHED;
      // The copy keeps later addTracks calls on this builder from changing a playlist that has
      // already been built.
      return new Playlist(this.id, this.title, this.author, this.language, this.category, this.artwork, new ArrayList<>(this.tracks));
    }

    void cancel()
    {
      this.state = State.CANCELLED;
    }

    boolean isCancelled()
    {
      return this.state == State.CANCELLED;
    }
  }
}
