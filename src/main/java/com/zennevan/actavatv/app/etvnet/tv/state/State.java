/*
 * Defines a screen in a tree of parent-linked states: enter and exit hooks that StateManager
 * calls, plus paging and sorting commands it forwards.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import java.util.List;

public interface State {
	public void doTransition(Object item, StateManager stateManager);
	public void onEnter(boolean returningFromChild);
	public void onExit();
	public State getParent();
	public List<State> getAncestors();
	void nextPage();
	void onReturnFromChildState();
	void prevPage();
	void sort(String typeName, String direction, String letter);
}
