package com.evmetix.mikudoll;

/**
 * A named doll with a position on the screen.
 */
public class MyDoll {

	/**
	 * Name.
	 */
	private final String name;

	/**
	 * Position in pixels.
	 */
	private int x, y;

	public MyDoll(String name, int x, int y){
		this.name= name;
		this.x= x;
		this.y= y;
	}

	public int getX(){
		return x;
	}

	public int getY(){
		return y;
	}

	public void setX(int x){
		this.x= x;
	}

	public void setY(int y){
		this.y= y;
	}
}
