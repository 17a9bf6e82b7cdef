package ca.lantebex.way.whereareyou.offlinemaps;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;
import ca.lantebex.way.whereareyou.Service.WAYService;
import ca.lantebex.way.whereareyou.notification.OfflineMapNotifier;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.inject.Inject;

/** Class that manages offline maps stored on external storage and forwards their download events to registered listeners */
public class OfflineMapManager implements OfflineArea.OfflineAreaListener {

	/**
	 * Created on the first getInstance call and reused after that. The Context argument is not
	 * read.
	 */
	private static OfflineMapManager instance;

	/**
	 * Both paths are fixed when the class loads, so a later change of the external storage root is
	 * not picked up.
	 */
	private static File wayDirectory = new File ( Environment.getExternalStorageDirectory(), "way");
	private static File offlineMapsDirectory = new File(wayDirectory, "offline_maps");

	public static String fileExtension = ".sqlite";

	private ArrayList<OfflineArea> maps;

	private ArrayList<OfflineArea> activeMaps = new ArrayList<OfflineArea>();
	private final Object activeLock = new Object();

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Log.i("WhereAreYou", "OfflineMapManager.onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.i("WhereAreYou", "OfflineMapManager.onServiceDisconnected");
		}
	};

	OfflineArea currentMap = null;


	@Inject
	public Application application;

	@Inject
	public InAppPurchases inAppPurchases;

	@Inject
	public OfflineMapNotifier offlineMapNotifier;

	/**
	 * This is set by the members injector, not by this class. Every MapSource URL and key getter
	 * reads it, so at least one OfflineMapManager must be constructed before those getters are
	 * called.
	 */
	public static RemoteConfigManager remoteConfigManager;

	/**
	 * Injection has to come before reloadMaps, because reloadMaps passes the injected application
	 * to every OfflineArea it builds.
	 */
	private OfflineMapManager () {
		WAYApplication.getComponent().inject(this);
		maps = new ArrayList<>();

		reloadMaps();
	}

	/**
	 * Each directory under offline_maps is used as a source directory. Its name must equal a MapSource
	 * constant exactly, or valueOf throws IllegalArgumentException. Files inside become maps named
	 * without the extension, for example "Ottawa.sqlite" becomes "Ottawa".
	 */
	public void reloadMaps () {
		if ( maps.size() > 0 ) maps.clear();

		File[] sourceDirectories = listSourceDirectories();
		// listFiles returns null when offline_maps is missing or unreadable. In that case the list
		// is left empty.
		if ( sourceDirectories!= null ) {
			for (File mapSource : sourceDirectories) {
				// A plain file here has no map files to list.
				if ( !mapSource.isDirectory() ) continue;
				for ( File f : findMapFiles(mapSource.getName())) {
					String name = f.getName().substring(0, f.getName().toLowerCase().lastIndexOf(fileExtension));
					OfflineArea m = new OfflineArea(application, MapSource.valueOf(mapSource.getName()), name);
					m.addListener(this);
					maps.add(m);
				}

			}
		}

		// maps is kept in case-insensitive name order. Both create methods sort again after
		// adding.
		Collections.sort(maps, new NameComparator());
	}

	public static OfflineMapManager getInstance (Context context) {
		if ( instance == null ) {
			instance = new OfflineMapManager();
		}

		return instance;
	}

	/**
	 * The download listener is bound only when the count goes from 0 to 1. removeActiveMap unbinds
	 * only when it drops back to 0. The lock keeps the count and the binding in step.
	 */
	private void addActiveMap (OfflineArea map) {
		synchronized (activeLock) {
			activeMaps.add(activeMaps.size(), map);

			if (activeMaps.size() == 1) {
				WAYService.bindDownloadListener(serviceConnection);
			}
		}
	}

	private void removeActiveMap (OfflineArea map) {
		synchronized (activeLock) {
			// Only a map that was active can release the binding.
			if (activeMaps.remove(map) && activeMaps.size() == 0) {
				WAYService.unbindDownloadListener(serviceConnection);
			}
		}
	}

	/**
	 * Joins names as "A, B, C". Returns an empty string when nothing is downloading.
	 */
	public String getActiveMapNames () {
		String str = "";
		synchronized (activeLock) {
			for ( OfflineArea a : activeMaps ) {
				str += ((str.length() > 0 ) ? ", " : "") + a.getName();
			}
		}

		return str;
	}

	/**
	 *
	 * @param name name of the entry inside the offline maps directory
	 *
	 * @return File for the given name inside the offline maps directory
	 */
	public static File getMapFile (String name) {
		return new File (offlineMapsDirectory, name);
	}

	/**
	 *
	 * @param name name of map layer
	 *
	 * @return Array of map database files found in the directory of the given layer
	 */
	public File[] findMapFiles (String name) {
		File mapFile = getMapFile(name);

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches the extension case-insensitively. listFiles returns null when the entry
				// is not a readable directory.
				return name.toLowerCase().endsWith(fileExtension);
			}
		};

		return mapFile.listFiles(filter);
	}

	/**
	 * Returns the live list. Callers see later adds, removals and re-sorting.
	 */
	public ArrayList<OfflineArea> getMaps () {
		return maps;
	}

	/**
	 * Compares names case-insensitively, so "ottawa" matches "Ottawa".
	 */
	public boolean hasMap (String name) {
		for (OfflineArea map : maps) {
			if ( map.getName().toLowerCase().equals(name.toLowerCase()) ) {
				return true;
			}
		}

		return false;
	}

	/**
	 *
	 * @return Returns any subdirectories found at offlineMapsDirectory location.  Intended to find categories, but distinction of directories versus database files is not performed
	 */
	public File[] listSourceDirectories () {
		return offlineMapsDirectory.listFiles();
	}

	/**
	 * This registers as listener before startDownload, so start, progress and finish events from
	 * the new map are forwarded here.
	 */
	public OfflineArea createDownloadMap (MapSource source, String name, double topLeftLongitude, double topLeftLatitude, double bottomRightLongitude, double bottomRightLatitude, int zoomLevel, int zoomMin, int zoomMax) {
		FirebaseAnalytics.getInstance(application).logEvent("w_tile_download_offline", null);

		OfflineArea m = new OfflineArea(application, source, name);
		m.addListener(this);
		maps.add(maps.size(), m);

		Collections.sort(maps, new NameComparator());

		m.startDownload(source, topLeftLongitude, topLeftLatitude, bottomRightLongitude, bottomRightLatitude, zoomLevel, zoomMin, zoomMax);
		return m;
	}

	public OfflineArea createMap (MapSource source, String name, int maxZoom) {
		OfflineArea m = new OfflineArea(application, source, name);
		m.addListener(this);
		maps.add(maps.size(), m);

		Collections.sort(maps, new NameComparator());

		m.startDownload(source, maxZoom);
		return m;
	}

	/**
	 * currentMap is cleared so getTile stops reading from the deleted files. The listener is
	 * removed before deletion so the map sends no further events; a running download is stopped
	 * and finished here, as its own finish event no longer arrives.
	 */
	public void deleteMap (OfflineArea m) {
		FirebaseAnalytics.getInstance(application).logEvent("w_tile_delete_offline", null);

		if ( m == currentMap ) currentMap = null;
		m.removeListener(this);
		m.stopDownload();
		if ( m.isDownloading() ) onFinish(m);
		m.deleteFiles();
		maps.remove(m);

		notifyDeleted(m.getName());
	}

	/**
	 *
	 * @param source type of layer to get tile from, e.g. terrain/vector
	 * @param z zoom of tile
	 * @param x x tile index of tile
	 * @param y y tile index of tile
	 * @return tile data
	 */
	public byte[] getTile (MapSource source, int z, int x, int y) {
		// Tries the map that last served a tile first. It then scans maps of the same source in
		// name order, and the first hit becomes currentMap. Returns null when no map holds the
		// tile.
		byte[] tileData = null;

		if ( currentMap != null && currentMap.getTileSource().equals(source)) {
			tileData = currentMap.getTile(z, x, y);
		}

		if ( tileData == null ) {
			for ( OfflineArea m : maps ) {
				if ( m.getTileSource().equals(source)) {
					tileData = m.getTile(z, x, y);

					if ( tileData != null ) {
						currentMap = m;
						break;
					}
				}
			}
		}

		return tileData;
	}

	@Override
	public void onStart(OfflineArea map) {
		addActiveMap(map);
		notifyAdded(map);
	}

	@Override
	public void onFinish(OfflineArea map) {
		removeActiveMap(map);
		notifyRemoved(map);
	}

	@Override
	public void onProgress(OfflineArea map, long downloaded, long total) {
		notifyProgress(map, downloaded, total);
	}

	public static interface OfflineMapListener {
		public void onMapAdded (OfflineArea map);
		public void onMapRemoved (OfflineArea map);
		public void onMapProgress (OfflineArea map, long downloaded, long total);
		public void onMapDeleted(String name);
	}

	/**
	 * The listeners are static and shared by all instances. They are called while listenerLock is
	 * held, so a callback must not add or remove listeners, or the iterator throws
	 * ConcurrentModificationException.
	 */
	private static Vector<OfflineMapListener> listeners;
	private static Object listenerLock = new Object();

	public static void addListener (OfflineMapListener listener) {
		synchronized (listenerLock) {
			if (listeners == null) {
				listeners = new Vector<OfflineMapListener>();
			}

			listeners.addElement(listener);
		}
	}

	public static void removeListener (OfflineMapListener listener) {
		synchronized (listenerLock) {
			if (listeners != null) {
				listeners.removeElement(listener);
			}
		}
	}

	private void notifyAdded (OfflineArea map) {
		synchronized (listenerLock) {
			if (listeners != null) {
				Iterator<OfflineMapListener> i = listeners.iterator();
				while (i.hasNext()) {
					OfflineMapListener l = i.next();
					l.onMapAdded(map);
				}
			}
		}
	}

	private void notifyRemoved (OfflineArea map) {
		synchronized (listenerLock) {
			if (listeners != null) {
				Iterator<OfflineMapListener> i = listeners.iterator();
				while (i.hasNext()) {
					OfflineMapListener l = i.next();
					l.onMapRemoved(map);
				}
			}
		}
	}

	private void notifyProgress (OfflineArea map, long downloaded, long total) {
		synchronized (listenerLock) {
			if (listeners != null) {
				Iterator<OfflineMapListener> i = listeners.iterator();
				while (i.hasNext()) {
					OfflineMapListener l = i.next();
					l.onMapProgress(map, downloaded, total);
				}
			}
		}
	}

	private void notifyDeleted (String mapName) {
		synchronized (listenerLock) {
			if (listeners != null) {
				Iterator<OfflineMapListener> i = listeners.iterator();
				while (i.hasNext()) {
					OfflineMapListener l = i.next();
					l.onMapDeleted(mapName);
				}
			}
		}
	}

	/**
	 * Encapsulates source for map data, both online and offline
	 */
	public enum MapSource {
		/**
		 * Constant names double as subdirectory names under offline_maps, through valueOf in
		 * reloadMaps.
		 */
		peldelia_vector ("Vector", "topojson", "tile_server_offline_vector", "tile_server_offline_vector_key", "tile_server_vector", "tile_server_vector_key", 4),
		peldelia_raster("Terrain", "png", "tile_server_offline_terrain", "tile_server_offline_terrain_key", "tile_server_terrain", "tile_server_terrain_key", 4);

		private final String label;
		private final String offlineUrlKey;
		private final String offlineApiKeyKey;
		private final String onlineUrlKey;
		private final String onlineApiKeyKey;
		private final String extension;

		/*Max zoom level*/
		private final int maxZoom;

		MapSource(String label, String extension, String offlineUrlKey, String offlineApiKeyKey, String onlineUrlKey, String onlineApiKeyKey, int maxZoom) {
			this.label = label;
			this.extension = extension;
			this.offlineUrlKey = offlineUrlKey;
			this.offlineApiKeyKey = offlineApiKeyKey;
			this.onlineUrlKey = onlineUrlKey;
			this.onlineApiKeyKey = onlineApiKeyKey;
			this.maxZoom = maxZoom;
		}

		public String getLabel() {
			return label;
		}

		/**
		 *
		 * @return Url to use for fetching offline tiles
		 */
		public String getOfflineUrl () {
			return remoteConfigManager.getRemoteConfig().getString(offlineUrlKey);
		}

		/**
		 *
		 * @return Api key to use for fetching offline tiles
		 */
		public String getOfflineApiKey () {
			return remoteConfigManager.getRemoteConfig().getString(offlineApiKeyKey);
		}

		/**
		 *
		 * @return Url to use for fetching online tiles
		 */
		public String getOnlineUrl () {
			return remoteConfigManager.getRemoteConfig().getString(onlineUrlKey);
		}

		/**
		 *
		 * @return Api key to use for fetching online tiles
		 */
		public String getOnlineApiKey () {
			return remoteConfigManager.getRemoteConfig().getString(onlineApiKeyKey);
		}

		/**
		 *
		 * @param zoom zoom of tile
		 * @param row first tile index
		 * @param column second tile index
		 * @return Url of the tile on the offline tile server
		 */
		public String getOfflineTileUrl (int zoom, int row, int column) {
			// No separator is inserted after the base URL. With base "U/", zoom 3, row 2 and
			// column 5, the vector source gives "U/3/2/5.topojson?api_key=" followed by the key.
			return getOfflineUrl() + zoom + "/" + row + "/" + column + "." + extension + "?api_key=" + getOfflineApiKey();
		}

		/**
		 *
		 * @param zoom zoom of tile
		 * @param row first tile index
		 * @param column second tile index
		 * @return Url of the tile on the online tile server
		 */
		public String getOnlineTileUrl (int zoom, int row, int column) {
			return getOnlineUrl() + zoom + "/" + row + "/" + column + "." + extension + "?api_key=" + getOnlineApiKey();
		}

		/** @return Maximum zoom level */
		public int getMaxZoom () {
			return maxZoom;
		}

		/**
		 * Returns the first source, in declaration order, whose "." plus extension appears
		 * anywhere in the URL. ".png" gives peldelia_raster. Returns null when none match.
		 */
		public static MapSource fromUrl (String url) {
			MapSource match = null;
			for ( MapSource ms : MapSource.values() ) {
				if ( url.contains("." + ms.extension)) {
					match = ms;
					break;
				}
			}

			return match;
		}
	}

	/**
	 * This is a raw Comparator. Passing anything other than an OfflineArea throws
	 * ClassCastException.
	 */
	public class NameComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {
			return compareNames((OfflineArea) object1, (OfflineArea) object2);
		}

		public int compareNames (OfflineArea i1, OfflineArea i2) {
			return i1.getName().toLowerCase().compareTo(i2.getName().toLowerCase());
		}
	}
}
