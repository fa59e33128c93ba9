/*
 * Keeps one shared cache of resource objects, a set of selected ones, location-info loaders keyed
 * by string, and timestamped cache entries. getInstance creates the single instance on first use,
 * under a lock on the class. getResources returns either the whole resource list or, when
 * filtering is on, only the resources also held in selected, in list order. findEntry looks up an
 * entry by the resource's local path.
 */
package app.cache;

import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import gps.LocationInfo;

public class ResCache {
    /**
     * Stays null until the first getInstance call creates it.
     */
    private static ResCache mInstance;
    public boolean filtering;
    public ArrayList<ResObj> resources;
    public HashSet<ResObj> selected;
    private HashMap<String, LocationInfo> loaders;
    private ArrayList<CacheEntry> entries;

    private ResCache() {
        this.filtering = false;
        this.resources = new ArrayList<ResObj>();
        this.selected = new HashSet<ResObj>();
        this.loaders = new HashMap<String, LocationInfo>();
        this.entries = new ArrayList<CacheEntry>();
    }

    /**
     * The class lock makes the null check and the creation one step, so callers racing on the
     * first call still get a single instance.
     */
    public static ResCache getInstance() {
        synchronized (ResCache.class) {
            if (ResCache.mInstance == null) {
                ResCache.mInstance = new ResCache();
            }
        }
        return ResCache.mInstance;
    }

    /**
     * Scans the entries in list order and returns the first whose resource has an equal localPath;
     * a null argument or no match gives null.
     */
    public CacheEntry findEntry(ResObj obj) {
        if (obj == null) return null;
        for (CacheEntry e : entries) {
            if (obj.localPath.equals(e.resObj.localPath)) {
                return e;
            }
        }
        return null;
    }

    /**
     * A null or empty key, or a null loader, is ignored, so the map never holds such entries; an
     * existing key has its loader replaced.
     */
    public void putLoader(String key, LocationInfo loader) {
        if (key == null || key.isEmpty()) {
            return;
        }
        if (loader == null) {
            return;
        }
        loaders.put(key, loader);
    }

    /**
     * When filtering is off this returns the cache's own list object, so a caller's changes reach
     * the cache; when on, it builds a new list each call.
     */
    public ArrayList<ResObj> getResources() {
        if (filtering) {
            ArrayList<ResObj> selectResources = new ArrayList<>();
            for (ResObj v : resources) {
                if (selected.contains(v)) {
                    selectResources.add(v);
                }
            }
            return selectResources;
        } else {
            return resources;
        }
    }

    /**
     * Sorting entries orders them by ascending timestamp, e.g. entries stamped 5, 2, 9 sort as 2,
     * 5, 9.
     */
    public static class CacheEntry implements Comparable<CacheEntry> {
        public boolean checked;
        public ResObj resObj;
        public LocationInfo loader;
        public long timestamp;

        @Override
        public int compareTo(CacheEntry e) {
            // Only an entry with a smaller timestamp sorts first; null gives 1, equal timestamps give 0
            if (e == null || timestamp > e.timestamp) {
                return 1;
            }
            if (timestamp < e.timestamp) {
                return -1;
            }
            return 0;
        }
    }
}
