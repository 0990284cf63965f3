/*
 * Holds one process-wide list of channel entries. Each entry has an id, a name, a local id and a
 * separate external id, and entries can be looked up by any of these three numbers. getInstance
 * creates the instance on first call without synchronization. Lookups scan the list in insertion
 * order and return the first match or null, so a later duplicate key is never returned.
 */
package com.zennevan.actavatv.app.lib;

import java.util.ArrayList;
import java.util.List;

public class sPultChList
{

	private static sPultChList instance = null;

	List<sPultChList.PultChList> PChList = new ArrayList<>();

	private sPultChList() {}

	public static sPultChList getInstance()
	{
		if (instance == null)
		{
			instance = new sPultChList();
		}
		return instance;
	}

	/**
	 * This is an inner class, not a static one, so every entry keeps a reference to the
	 * sPultChList that created it.
	 */
	public class PultChList
	{
		final int id;
		final String name;
		final int localid;
		final int etvnetid;

		public PultChList(int id, String name,int localid,int etvnetid)
		{
			this.id = id;
			this.name = name;
			this.localid=localid;
			this.etvnetid=etvnetid;
		}

		public int getId() {return id;}

		public String getName() {return name;}

		public int getLocalid() {return localid;}

		public int getEtvnetid() {return etvnetid;}
	}

	/**
	 * Returns the live list rather than a copy. Changes made through it are seen by every later
	 * lookup.
	 */
	public List<sPultChList.PultChList> getPChList()
	{
	return PChList;
	}

	public void addElement(int id,String name,int localid,int etvnetid)
	{
		PChList.add(new sPultChList.PultChList(id,name,localid,etvnetid));
	}

	public void clearItems()
	{
		PChList.clear();
	}

	public sPultChList.PultChList getObjID(int ID)
	{
		for (sPultChList.PultChList p:PChList)
		{
			if (p.id == ID)
			{
				return p;
			}
		}
		return null;
	}

	public sPultChList.PultChList getObj(int localid)
	{
		for (sPultChList.PultChList p:PChList)
		{
			if (p.localid == localid)
			{
				return p;
			}
		}
		return null;
	}

	public sPultChList.PultChList getObjEtvnetByID(int etvnetid)
	{
		for (sPultChList.PultChList p:PChList)
		{
			if (p.etvnetid == etvnetid)
			{
				return p;
			}
		}
		return null;
	}
}
