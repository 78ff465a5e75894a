/*
 * A fade level paired with an ordered list of steps, which starts empty.
 */
package com.raltanor.control.model;

import java.util.ArrayList;
import java.util.List;

public class StepList {
	private int fadeLevel;
	private List<ColorPoint> steps;
	
	public StepList() {
		fadeLevel = 0;
		steps = new ArrayList<ColorPoint>();
	}
	
	/**
	 * Returns the live list, so changes made through it change this object.
	 */
	public List<ColorPoint> getSteps() {
		return steps;
	}
	public int getFadeLevel() {
		return fadeLevel;
	}
	/**
	 * Clears and then copies references to the same ColorPoint objects. Passing the list from
	 * getSteps leaves it empty.
	 */
	public void setSteps( List<ColorPoint> steps) {
		this.steps.clear();
		for(int i = 0; i < steps.size(); i++) {
			ColorPoint p =  steps.get(i);
			this.steps.add(i, p);
		}
	}
	public void setFadeLevel(int fadeLevel) {
		this.fadeLevel = fadeLevel;
	}
}
