/*
 * Holds one pizza order. Setters record size, style and topping flags, and two getters work out a
 * toppings phrase and a price from those values on each call rather than returning stored input.
 * The JSP page fills the bean from request parameters and then reads the four display values.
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
    String selectedToppings;
    String totalPrice;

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
	
	//The selectedToppings were not entered by user. Given Bean getters we can find out what toppings they requested
	public String getSelectedToppings() {
		// The phrase is rebuilt from scratch on every call, overwriting the field; each chosen
		// topping adds its name and a trailing comma, so ham and onions give "with ham, onions, "
		// and no toppings give just "with ".
		selectedToppings = "with ";
		if(pepperoni) selectedToppings = selectedToppings + "pepperoni, ";
		if(ham) selectedToppings = selectedToppings + "ham, ";
		if(sausage) selectedToppings = selectedToppings + "sausage, ";
		if(mushrooms) selectedToppings = selectedToppings + "mushrooms, ";
		if(onions) selectedToppings = selectedToppings + "onions, ";
		if(olives) selectedToppings = selectedToppings + "olives, ";
		if(peppers) selectedToppings = selectedToppings + "peppers, ";
		return selectedToppings;
	}
	//The price was not entered by user. Given Bean getters we can find out price
	public String getTotalPrice() {
		double calculatedPrice = 0.0;
		// The base price comes from an exact, case-sensitive size match; any other size leaves the
		// base at 0.0, and a null size makes equals throw. Each of the seven listed toppings adds
		// 1.0, so a medium with pepperoni and sausage sums 7.99 + 1.0 + 1.0.
		if(selectedSize.equals("small")) calculatedPrice = 5.99;
		else if(selectedSize.equals("medium")) calculatedPrice = 7.99;
		else if(selectedSize.equals("large")) calculatedPrice = 9.99;
		
		if(pepperoni) calculatedPrice = calculatedPrice + 1.0;
		if(ham) calculatedPrice = calculatedPrice + 1.0;
		if(sausage) calculatedPrice = calculatedPrice + 1.0;
		if(mushrooms) calculatedPrice = calculatedPrice + 1.0;
		if(onions) calculatedPrice = calculatedPrice + 1.0;
		if(olives) calculatedPrice = calculatedPrice + 1.0;
		if(peppers) calculatedPrice = calculatedPrice + 1.0;
		
		// String.valueOf prints the raw double, so the result has no fixed two-decimal format.
		totalPrice = String.valueOf(calculatedPrice);
		
		return totalPrice;
	}

}
