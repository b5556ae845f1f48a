/*
 * Holds one pizza order as eight topping flags plus size and style strings, all set through
 * setters, and derives a topping phrase and a price string from them. Both derived getters
 * recompute from the current flags on every call, so the setters must run first. The size and
 * topping words come from Msg.getString lookups, so a stored size must equal those lookup results
 * exactly to be priced.
 */
package com.ibm.osg.sample.pizza;

public class PizzaBean {

	boolean pepperoni;
	boolean ham;
	boolean sausage;
	boolean mushrooms;
	boolean onions;
	boolean olives;
	boolean anchovies;
	boolean peppers;
	String selectedSize;
	String selectedStyle;
	/**
	 * Both are overwritten by their getters on each call and hold only the last computed result.
	 */
	String selectedToppings;
	String totalPrice;
	
	public PizzaBean() {
		super();
	}
	public void setAnchovies(boolean anchovies) {
		this.anchovies = anchovies;
	}
	public boolean isAnchovies() {
		return anchovies;
	}
	public void setHam(boolean ham) {
		this.ham = ham;
	}
	public boolean isHam() {
		return ham;
	}
	public void setMushrooms(boolean mushrooms) {
		this.mushrooms = mushrooms;
	}
	public boolean isMushrooms() {
		return mushrooms;
	}
	public void setOlives(boolean olives) {
		this.olives = olives;
	}
	public boolean isOlives() {
		return olives;
	}
	public void setOnions(boolean onions) {
		this.onions = onions;
	}
	public boolean isOnions() {
		return onions;
	}
	public void setPeppers(boolean peppers) {
		this.peppers = peppers;
	}
	public boolean isPeppers() {
		return peppers;
	}
	public void setPepperoni(boolean pepperoni) {
		this.pepperoni = pepperoni;
	}
	public boolean isPepperoni() {
		return pepperoni;
	}
	public void setSausage(boolean sausage) {
		this.sausage = sausage;
	}
	public boolean isSausage() {
		return sausage;
	}

	public String getSelectedSize() {
		return selectedSize;
	}
	public void setSelectedSize(String selectedSize) {
		this.selectedSize = selectedSize;
	}
	public String getSelectedStyle() {
		return selectedStyle;
	}
	public void setSelectedStyle(String selectedStyle) {
		this.selectedStyle = selectedStyle;
	}
	
	public String getSelectedToppings() {
	    // Starts from the with__1 text and appends each chosen topping followed by ", "; with
	    // pepperoni and onions set, the result is that text, then pepperoni, ", ", onions, ", ".
	    // Anchovies are not appended.
	    selectedToppings = Msg.getString("with__1");
		
		if(pepperoni){
			selectedToppings +=
		            Msg.getString("pepperoni__2")+", ";
		}	
		
		if(ham){
			selectedToppings +=
		            Msg.getString("ham__3")+", ";
		}
		
		if(sausage){
			selectedToppings +=
		            Msg.getString("sausage__4")+", ";
		}
		
		if(mushrooms){
			selectedToppings +=
		            Msg.getString("mushrooms__5")+", ";
		}
		
		if(onions){
			selectedToppings +=
		            Msg.getString("onions__6")+", ";
		}
		
		if(olives){
			selectedToppings +=
		            Msg.getString("olives__7")+", ";
		}
		
		if(peppers){
			selectedToppings +=
		            Msg.getString("peppers__8")+", ";
		}
		
		return selectedToppings;
	}

	// base price by size plus 1.0 per topping
	public String getTotalPrice() {
	    double calculatedPrice = 0;
		
		// The base price comes from matching the size against the small, medium and large texts,
		// and any other size leaves it at 0. For example, medium with ham and olives gives 7.99 +
		// 1 + 1, about 9.99.
		if(selectedSize.equals(Msg.getString("small_9")))
		    calculatedPrice = 5.99;
		else if(selectedSize.equals(Msg.getString("medium_10")))
		    calculatedPrice = 7.99;
		else if(selectedSize.equals(Msg.getString("large_11")))
		    calculatedPrice = 9.99;
		
		if(pepperoni)
			calculatedPrice += 1;
		if(ham)
			calculatedPrice += 1;
		if(sausage)
			calculatedPrice += 1;
		if(mushrooms)
			calculatedPrice += 1;
		if(onions)
			calculatedPrice += 1;
		if(olives)
			calculatedPrice += 1;
		if(peppers)
			calculatedPrice += 1;
		   
		// String.valueOf renders the double in Double.toString form.
		totalPrice = String.valueOf(calculatedPrice);
		return totalPrice;
	}

}
