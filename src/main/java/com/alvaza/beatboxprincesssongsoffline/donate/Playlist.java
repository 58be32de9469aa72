/*
 * Holds an immutable playlist and moves it between forms: JSON files read and written by
 * PlaylistLoader, and track lists built up by PlaylistExpander. A Playlist is made from a loader's
 * parsed data or from an expander's fields. A loader made from a Playlist converts it back with
 * toJson so that save can write it. Both helpers keep a volatile state that another thread may set
 * to CANCELLED while work runs.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's files
 * dir, with the save time as timestamp; PlaylistExpander builds it from resource arrays.
 */
public class Playlist
{
  final String id;
  final String title;
  final String description;
  final String author;
  final String artwork;
  final String category;
  final List<Track> tracks;

  static final class Track
  {
    final String file;
    final String title;
    final String description;
    final String type;

    Track(String file, String title, String description, String type)
    {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  private Playlist(String id, String title, String description, String author, String artwork, String category, List<Track> tracks)
  {
    this.id = id;
    this.title = title;
    this.description = description;
    this.author = author;
    this.artwork = artwork;
    this.category = category;
    // The tracks are copied before wrapping, so tracks added to the expander later do not reach a
    // playlist already built.
    this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
  }

  /** The playlist that the loader has read. */
  Playlist(PlaylistLoader loader, Context context)
  {
    // Each optString gives a default instead of throwing, so a missing field still loads, and a
    // missing tracks array becomes an empty list through readTracks.
    this(loader.data.optString("id"), loader.data.optString("title"), loader.data.optString("description"), loader.data.optString("author"), loader.data.optString("artwork"), loader.data.optString("category"), readTracks(loader.data.optJSONArray("tracks")));
  }

  private static List<Track> readTracks(JSONArray array)
  {
    List<Track> tracks = new ArrayList<Track>();
    for (int i = 0; array != null && i < array.length(); i++)
    {
      JSONObject track = array.optJSONObject(i);
      tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
    }
    return tracks;
  }

  private JSONObject toJson() throws JSONException
  {
    JSONArray array = new JSONArray();
    for (Track track : tracks)
      array.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
    // org.json drops a key whose value is null, so unset expander fields are left out of the file
    // and read back through optString's default.
    return new JSONObject().put("id", id).put("title", title).put("description", description).put("author", author).put("artwork", artwork).put("category", category).put("tracks", array);
  }

  static final class PlaylistLoader
  {
    enum LoaderState
    {
      PENDING, RUNNING, FINISHED, CANCELLED, ERROR
    }

    /** Set to CANCELLED from another thread; a load then ends CANCELLED. */
    volatile LoaderState state = LoaderState.PENDING;
    /**
     * Taken from the file's timestamp on load, and set to the current time on save.
     */
    long timestamp;
    /**
     * Stays null until a load succeeds or the Playlist constructor converts one; save refuses to
     * run without it.
     */
    private JSONObject data;

    PlaylistLoader()
    {
    }

    PlaylistLoader(Playlist playlist)
    {
      try
      {
        this.data = playlist.toJson();
      }
      catch (JSONException e)
      {
        // A failed conversion leaves data null, so a later save throws instead of writing.
        this.state = LoaderState.ERROR;
      }
    }

    boolean isCancelled()
    {
      return this.state == LoaderState.CANCELLED;
    }

    /** A missing file throws FileNotFoundException; unreadable content throws IOException. */
    void load(Context context, String fileName) throws IOException
    {
      this.state = LoaderState.RUNNING;
      InputStream in = null;
      try
      {
        in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; )
          bytes.write(buffer, 0, count);
        this.data = new JSONObject(bytes.toString("UTF-8"));
        // getLong throws when timestamp is absent, so a file that save did not write fails as an
        // IOException.
        this.timestamp = this.data.getLong("timestamp");
      }
      catch (IOException | JSONException e)
      {
        this.state = LoaderState.ERROR;
        // JSONException is wrapped so that callers deal with IOException alone.
        throw e instanceof IOException ? (IOException)e : new IOException(e);
      }
      finally
      {
        if (in != null)
          in.close();
      }
      // If another thread cancelled during the read, the state stays CANCELLED, so isCancelled
      // remains true even after a complete load.
      if (this.state == LoaderState.RUNNING)
        this.state = LoaderState.FINISHED;
    }

    void save(Context context, String fileName) throws IOException
    {
      if (this.data == null)
        throw new IOException("No playlist to save");
      this.state = LoaderState.RUNNING;
      OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      try
      {
        this.timestamp = System.currentTimeMillis();
        // The timestamp is put into data itself, replacing any loaded value, before the text is
        // written.
        out.write(this.data.put("timestamp", this.timestamp).toString().getBytes("UTF-8"));
      }
      catch (JSONException e)
      {
        throw new IOException(e);
      }
      finally
      {
        out.close();
      }
      this.state = LoaderState.FINISHED;
    }
  }

  static final class PlaylistExpander
  {
    enum ExpanderState
    {
      PENDING, RUNNING, FINISHED, CANCELLED
    }

    /**
     * Written by cancel from any thread and polled between tracks.
     */
    volatile ExpanderState state = ExpanderState.PENDING;
    private final String id;
    private final String title;
    String description;
    String author;
    String artwork;
    String category;
    private final List<Track> tracks = new ArrayList<Track>();

    PlaylistExpander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    /** The four arrays are read in step: track i is files[i], titles[i], descriptions[i], trackTypes[i]. */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      // Only the first call moves PENDING to RUNNING, so a cancel stays CANCELLED across later
      // calls.
      if (this.state == ExpanderState.PENDING)
        this.state = ExpanderState.RUNNING;
      // files sets the count, so the other three arrays must be at least as long; a cancel stops
      // adding at the next track.
      for (int i = 0; i < files.length && !isCancelled(); i++)
        this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      return this;
    }

    /** Returns null once cancelled. */
    Playlist build()
    {
      if (isCancelled())
        return null;
      // build may be called more than once, and each call makes a new Playlist from the current
      // tracks.
      this.state = ExpanderState.FINISHED;
      return new Playlist(this.id, this.title, this.description, this.author, this.artwork, this.category, this.tracks);
    }

    void cancel()
    {
      this.state = ExpanderState.CANCELLED;
    }

    boolean isCancelled()
    {
      return this.state == ExpanderState.CANCELLED;
    }
  }
}
