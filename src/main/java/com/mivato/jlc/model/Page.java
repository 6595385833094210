/*
 * Splits loading into two steps so that the thread receiving a reply does not edit the shown list.
 * setLoaded parks a reply in the loaded fields, and applyLoaded later moves it into records and
 * advances pageIndex.
 */
package com.mivato.jlc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging state of one list: the page the next request asks for, the page size, the total the
 * server reported and the records shown. A list screen puts its adapter's Page into the request
 * as "page"; the dispatcher puts the loaded page into it with {@link #setLoaded}, and render
 * merges it with {@link #applyLoaded}.
 */
public class Page<T> {

	/** Index of the first page. */
	public static final int FIRST_PAGE = 1;
	/** Records per page. */
	public static final int DEFAULT_PAGE_SIZE = 10;

	private int pageIndex = FIRST_PAGE;
	private int pageSize = DEFAULT_PAGE_SIZE;
	private int totalCount;
	private final List<T> records = new ArrayList<T>();

	// The reply the dispatcher put in, waiting for applyLoaded.
	private List<T> loaded;
	private int loadedIndex;
	private int loadedTotal;

	/**
	 * Goes back to the first page for a reload. The records stay on screen until the reply is
	 * merged.
	 */
	public void reset() {
		this.pageIndex = FIRST_PAGE;
		this.totalCount = 0;
	}

	/**
	 * Empties the list: drops the records and goes back to the first page, as a new list.
	 */
	public void clear() {
		this.records.clear();
		reset();
	}

	/**
	 * Called by the dispatcher with the records the server returned for the current page.
	 *
	 * @param records    the records of the page, none when null
	 * @param totalCount the number of records the server holds for the query
	 */
	public void setLoaded(List<T> records, int totalCount) {
		// A null list still counts as a loaded, empty page, so applyLoaded runs and updates the
		// total.
		this.loaded = (records == null) ? new ArrayList<T>() : records;
		// Records which page the reply answers, so applyLoaded can tell a first page from a later
		// one even if pageIndex changes in between.
		this.loadedIndex = this.pageIndex;
		this.loadedTotal = totalCount;
	}

	/**
	 * Merges the page that {@link #setLoaded} put in: a first page replaces the records, a later
	 * one is appended. The next request then asks for the following page. Does nothing when no
	 * page came in.
	 */
	public void applyLoaded() {
		if (this.loaded == null) {
			return;
		}
		// Example: page 1 with 10 records and total 25 replaces the list and moves to page 2; page
		// 2 then appends, giving 20 records and page 3.
		if (this.loadedIndex <= FIRST_PAGE) {
			this.records.clear();
		}
		this.records.addAll(this.loaded);
		this.totalCount = this.loadedTotal;
		this.pageIndex = this.loadedIndex + 1;
		// Clearing loaded makes a second call do nothing, so a page is never merged twice.
		this.loaded = null;
	}

	/**
	 * Whether the server holds more records than are shown.
	 */
	public boolean hasMore() {
		return this.records.size() < this.totalCount;
	}

	/**
	 * The records shown, in load order.
	 */
	public List<T> getRecords() {
		return records;
	}

	/**
	 * The page the next request asks for, from {@link #FIRST_PAGE}.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
