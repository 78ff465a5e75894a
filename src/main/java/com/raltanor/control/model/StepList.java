package com.raltanor.control.model;

import java.util.ArrayList;
import java.util.List;

/**
 * selectedIndex is never checked against the size of steps.
 */
public class StepList {
	private int selectedIndex;
	private List<ColorPoint> steps;
	
	public StepList() {
		selectedIndex = 0;
		steps = new ArrayList<ColorPoint>();
	}
	
	public List<ColorPoint> getSteps() {
		return steps;
	}
	public int getSelectedIndex() {
		return selectedIndex;
	}
	/**
	 * Copies references into the existing list. Passing getSteps() itself leaves it empty, because
	 * clear() runs first.
	 */
	public void setSteps( List<ColorPoint> steps) {
		this.steps.clear();
		for(int i = 0; i < steps.size(); i++) {
			ColorPoint p =  steps.get(i);
			this.steps.add(i, p);
		}
	}
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}
}
