/*
 * A process-wide singleton holding (id, name) pairs in insertion order. Callers empty and refill
 * it through clearItems and addElement. getList hands out the list itself, so later changes show
 * through any reference already taken.
 */
package com.zennevan.actavatv.app.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The live categories last loaded by ChannelList, kept for the TV guide.
 */
public class CategoryList
{

	private static CategoryList instance = null;

	List<CategoryList.CatList> CList = new ArrayList<>();

	private CategoryList() {}

	public static CategoryList getInstance()
	{
		// Created lazily on the first getInstance call and kept for the rest of the process.
		if (instance == null)
		{
			instance = new CategoryList();
		}
		return instance;
	}

	public class CatList
	{
		final int id;
		final String name;

		public CatList(int id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public int getId() {return id;}

		public String getName() {return name;}
	}

	public List<CategoryList.CatList> getList()
	{
		return CList;
	}

	public void addElement(int id, String name)
	{
		CList.add(new CategoryList.CatList(id, name));
	}

	public void clearItems()
	{
		CList.clear();
	}
}
