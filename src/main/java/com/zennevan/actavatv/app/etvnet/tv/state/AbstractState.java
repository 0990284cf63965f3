/*
 * Base for navigation states: holds the injected StateManager and a parent link chaining each
 * state back to its root, while lifecycle, transition and sort hooks default to doing nothing.
 */
package com.zennevan.actavatv.app.etvnet.tv.state;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractState implements State {

    @Inject
    protected StateManager stateManager;
    private State parent;

    @Override
    public State getParent() {
        return parent;
    }

    public void setParent(State state) {
        parent = state;
    }

    @Override
    public void onEnter(boolean isReturnedFromChild) {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onReturnFromChildState() {

    }

    @Override
    public void doTransition(Object input, StateManager stateManager) {

    }

    @Override
    public void sort(String field, String dir, String letter) {

    }

    @Override
    public List<State> getAncestors() {
        List<State> ancestors = new ArrayList<State>();
        for (State p = getParent(); p != null; p = p.getParent()) {
            // Inserting at index 0 gives root-first order: if C's parent is B and B's is A, C gets
            // [A, B]; a state with no parent gets an empty list.
            ancestors.add(0, p);
        }
        return ancestors;
    }

}
