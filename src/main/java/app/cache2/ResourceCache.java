/*
 * Keeps cache items in memory in a Hashtable keyed by source string and fulfils the CacheStore
 * contract. The cachePath and user passed to open() are ignored and nothing is written to disk.
 * open() must run before any other method, because it creates the table that every other method
 * dereferences.
 */
package app.cache2;

import java.util.Enumeration;
import java.util.Hashtable;

import connection.CacheItem;
import connection.CacheStore;

/**
 * 资源服务的缓存管理服务
 */
public class ResourceCache implements CacheStore {

    /**
     * Null until open() runs. Hashtable rejects null keys and null values with a
     * NullPointerException.
     */
    private Hashtable<String, CacheItem> table;

    /**
     * 获取所有key
     */
	@Override
	public Enumeration<String> keys() {
		return table.keys();
	}

	/**
	 * 初始化缓存表
	 */
	@Override
	public void open(String cachePath, String user) {
		// Each call replaces the table, so items added before a second open() are dropped.
		table = new Hashtable<String, CacheItem>();
	}

    /**
     * 添加一项到数据源中
     *
     */
	@Override
	public void put(String source, CacheItem item) {
		table.put(source, item);

	}

    /**
     * 查找
     * 检查数据源中是否包含
     */
	@Override
	public boolean contains(String source) {
		return table.containsKey(source);
	}

    /**
     * 清除数据源的缓存
     */
	@Override
	public void clear() {
		table.clear();

	}

    /**
     *  清除缓存，并关闭。
     */
	@Override
	public void close() {
		table.clear();
	}

	/**
	 * 获取数据源
	 */
	@Override
	public CacheItem get(String source) {
		return this.table.get(source);
	}

    /**
     * 根据key删除对应源
     */
	@Override
	public void remove(String source) {
		table.remove(source);
	}

}
