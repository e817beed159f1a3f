package com.taldevo.alwabaasabyan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its id and name, the metadata the playlist managers copy, and its tracks.
 */
public class Playlist {
	final String id;
	final String name;
	String title;
	String trackTypes;
	String description;
	String tag;
	String category;
	String coverArt;
	String framerItems;
	String alaqsasmenAudio;
	String quranRattl;
	String supplications;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads a playlist from an app-private file, or saves one to it, as JSON.
	 */
	public static class PlaylistLoader {
		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		volatile State state = State.PENDING;
		/**
		 * When the loaded file was saved, in milliseconds since the epoch.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		final boolean isPending() { return state == State.PENDING; }
		final boolean isRunning() { return state == State.RUNNING; }
		final boolean isCancelled() { return state == State.CANCELLED; }
		final boolean isFailed() { return state == State.FAILED; }

		/**
		 * Throws FileNotFoundException when the file is absent and IOException when it can't be
		 * read as a playlist.
		 */
		final void load(Context context, String name) throws IOException {
			if (isCancelled())
				return;
			state = State.RUNNING;
			try (Scanner in = new Scanner(context.openFileInput(name), "UTF-8")) {
				final JSONObject json = new JSONObject(in.useDelimiter("\\A").hasNext() ? in.next() : "");
				final Playlist pl = new Playlist(json.getString("id"), json.optString("name", null));
				pl.title = json.optString("title", null);
				pl.trackTypes = json.optString("trackTypes", null);
				pl.description = json.optString("description", null);
				pl.tag = json.optString("tag", null);
				pl.category = json.optString("category", null);
				pl.coverArt = json.optString("coverArt", null);
				pl.framerItems = json.optString("framerItems", null);
				pl.alaqsasmenAudio = json.optString("alaqsasmenAudio", null);
				pl.quranRattl = json.optString("quranRattl", null);
				pl.supplications = json.optString("supplications", null);
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					pl.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
				timestamp = json.getLong("timestamp");
				playlist = pl;
				if (state == State.RUNNING)
					state = State.FINISHED;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == State.RUNNING)
					state = State.FAILED;
			}
		}

		final Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		final void save(Context context, String name) throws IOException {
			try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				final JSONArray tracks = new JSONArray();
				for (AudioItem track : playlist.tracks)
					tracks.put(new JSONObject().put("title", track.title).put("path", track.path)
							.put("description", track.description).put("trackType", track.trackType));
				final JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("trackTypes", playlist.trackTypes)
						.put("description", playlist.description).put("tag", playlist.tag)
						.put("category", playlist.category).put("coverArt", playlist.coverArt)
						.put("framerItems", playlist.framerItems).put("alaqsasmenAudio", playlist.alaqsasmenAudio)
						.put("quranRattl", playlist.quranRattl).put("supplications", playlist.supplications)
						.put("timestamp", System.currentTimeMillis()).put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and track
	 * types. The metadata fields are set by the caller before expand.
	 */
	public static class PlaylistExpander extends Playlist {
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}

		final boolean isPending() { return state == PlaylistLoader.State.PENDING; }
		final boolean isRunning() { return state == PlaylistLoader.State.RUNNING; }
		final boolean isCancelled() { return state == PlaylistLoader.State.CANCELLED; }
		final boolean isFailed() { return state == PlaylistLoader.State.FAILED; }

		/**
		 * Stops a running expansion; its playlist is then not available.
		 */
		final void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		final PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled())
				return this;
			state = PlaylistLoader.State.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			if (state == PlaylistLoader.State.RUNNING)
				state = PlaylistLoader.State.FINISHED;
			return this;
		}

		/**
		 * The expanded playlist, or null unless the expansion finished.
		 */
		final Playlist getPlaylist() {
			return state == PlaylistLoader.State.FINISHED ? this : null;
		}
	}
}
