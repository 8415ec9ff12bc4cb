/*
 * Builds a Greeting from a Request by making one numbered Item and one number per counted unit,
 * then links the first item and sets a fixed ratio and an Empty bean. Greeting holds a string, a
 * nested bean, arrays of strings, beans and ints, a double and a bean with no properties. Its tags
 * and nothing fields are never set here, so they stay null in every result.
 */
package com.evbetra.abaron.server;

import com.evbetra.abaron.example.SampleInput;
import com.evbetra.abaron.service.AbaronServiceBaseUnit;

/**
 * A service whose result has a nested bean, arrays of beans, strings and numbers, and null fields;
 * its beans are nested classes and a description holds "$" and "\". Item is used twice and refers
 * to itself, and Empty has no properties.
 */
public class GreetService extends AbaronServiceBaseUnit {

	public static class Request extends SampleInput {
		/**
		 * The Java literal "\\" puts a single backslash into the returned text, next to a literal
		 * "$1".
		 */
		public String aboutCount() {
			return "how many, in $1 or \\ units";
		}
	}

	public static class Empty {
	}

	public static class Item {
		private int no;
		private String text;
		/**
		 * Lets one Item point at another; doExecute never sets it, so next is always null in its
		 * results.
		 */
		private Item next;

		public Item getNext() {
			return next;
		}

		public void setNext(Item next) {
			this.next = next;
		}

		public int getNo() {
			return no;
		}

		public void setNo(int no) {
			this.no = no;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	public static class Greeting {
		private String message;
		private Item first;
		private String[] tags;
		private Item[] items;
		private int[] numbers;
		private String nothing;
		private double ratio;
		private Empty empty;

		public Empty getEmpty() {
			return empty;
		}

		public void setEmpty(Empty empty) {
			this.empty = empty;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public Item getFirst() {
			return first;
		}

		public void setFirst(Item first) {
			this.first = first;
		}

		public String[] getTags() {
			return tags;
		}

		public void setTags(String[] tags) {
			this.tags = tags;
		}

		public Item[] getItems() {
			return items;
		}

		public void setItems(Item[] items) {
			this.items = items;
		}

		public int[] getNumbers() {
			return numbers;
		}

		public void setNumbers(int[] numbers) {
			this.numbers = numbers;
		}

		public String getNothing() {
			return nothing;
		}

		public void setNothing(String nothing) {
			this.nothing = nothing;
		}

		public double getRatio() {
			return ratio;
		}

		public void setRatio(double ratio) {
			this.ratio = ratio;
		}
	}

	public Greeting doExecute(Request input) {
		Greeting greeting = new Greeting();
		greeting.setMessage("Hello " + input.getName());
		// Both arrays take their length from getCount(): count 2 gives items no 0 and 1 with texts
		// name+"0" and name+"1", and numbers {0, 10}. A count of 0 gives empty arrays, and a
		// negative count makes the array creation throw NegativeArraySizeException.
		Item[] items = new Item[input.getCount()];
		int[] numbers = new int[input.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item();
			items[i].setNo(i);
			items[i].setText(input.getName() + i);
			numbers[i] = i * 10;
		}
		greeting.setItems(items);
		greeting.setNumbers(numbers);
		// first is the same object as items[0], not a copy, and it is null when the count is 0.
		greeting.setFirst(items.length > 0 ? items[0] : null);
		greeting.setRatio(0.5);
		greeting.setEmpty(new Empty());
		return greeting;
	}
}
