/*
 * Holds the current screen state and moves between states in a tree linked by getParent, calling
 * onExit and onEnter on the states left and entered. enter sorts each move into one case: first
 * entry, same state, back to the parent, down from the parent, through a common ancestor, deeper
 * descent, or an unrelated jump. Paging, sorting and doTransition go straight to the current
 * state, so initialize or enter must run before them. One manager exists per context.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import android.util.Log;

import java.util.List;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;

@ContextSingleton
public class StateManager {
	private State currentState;
	private State initialState;

	public StateManager() {
	}

	public void setInitialState(State initialState) {
		this.initialState = initialState;
	}

	public StateManager(State initialState) {
		this.initialState = initialState;
	}

	public void enter(State state) {
		if (currentState == null) {
			currentState = state;
			currentState.onEnter(false);
			Log.e("Main", "State Null");
		} else {
			// Entering the current state again does nothing; equals decides what counts as the
			// same state.
			if (state.equals(currentState)) {
				return;
			}
			boolean isDescendant = isDescendantOfCurrent(state);
			State commonParent = getCommonParent(state, currentState);
			boolean returnedFromChild = false;
			// Going back to the parent exits only the child, and the parent's onEnter receives
			// true.
			if (currentState.getParent() != null && currentState.getParent().equals(state)) {
				Ln.i("state: Returned from child");
				returnedFromChild = true;
				currentState.onExit();
			} else if (state.getParent() != null && state.getParent().equals(currentState)) {
				Ln.i("state: Entered from parent");
			} else if (commonParent != null) {
				Ln.i("state: Have common ancestor");
				State cur = currentState;
				while (!cur.equals(commonParent)) {
					cur.onExit();
					cur = cur.getParent();
				}
				List<State> parentsList = state.getAncestors();
				for (int i = parentsList.indexOf(commonParent)+1; i < parentsList.size(); i++) {
					State iState = parentsList.get(i);
					iState.onEnter(false);
				}
			} else if (isDescendant) {
				// From the root, the states between it and a deeper one are entered on the way.
				List<State> parentsList = state.getAncestors();
				for (int i = parentsList.indexOf(currentState) + 1; i < parentsList.size(); i++) {
					parentsList.get(i).onEnter(false);
				}
			} else if (!isDescendant) {
				Ln.i("state: Not is descendant");
				State cur = currentState;
				while (cur != null) {
					cur.onExit();
					cur = cur.getParent();
				}
			}
			currentState = state;
			state.onEnter(returnedFromChild);
		}
	}

    public void initialize()
    {
        // The initial state is entered only if nothing has been entered yet, so repeated calls
        // have no effect.
        if (currentState == null)
        {
            enter(initialState);
        }
    }

	private boolean isDescendantOfCurrent(State state) {
		return isDescendantOfState(state, currentState);
	}

	/**
	 * This walks up the parent links from state's parent, so a state never counts as its own
	 * descendant. A null on either side gives false.
	 */
	private boolean isDescendantOfState(State state, State ancestor) {
		if (state == null || ancestor == null) {
			return false;
		}
		State parent = state.getParent();
		while (parent != null) {
			if (parent.equals(ancestor)) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Returns the last element of the longest shared prefix of both ancestor lists, which are
	 * compared index by index from the first. It gives null when either list is empty or the first
	 * elements differ.
	 */
	private State getCommonParent(State state1, State state2) {
		List<State> s1p = state1.getAncestors();
		List<State> s2p = state2.getAncestors();
		int minsize = Math.min(s1p.size(), s2p.size());
		if (minsize == 0) {
			return null;
		}
		State commonParent = null;
		for (int i = 0; i < minsize; i++) {
			State s1ps = s1p.get(i);
			State s2ps = s2p.get(i);
			if (s1ps.equals(s2ps)) {
				commonParent = s1ps;
			} else {
				break;
			}
		}
		Ln.i("Parents: %s", commonParent);
		return commonParent;

	}

	public void doTransition(Object item, StateManager stateManager) {
		currentState.doTransition(item, stateManager);
	}

	public void nextPage() {
		currentState.nextPage();
	}
	
	public void prevPage() {
		currentState.prevPage();
	}
	
	public void sort(String typeName, String direction, String letter) {
		currentState.sort(typeName, direction, letter);
	}
}
