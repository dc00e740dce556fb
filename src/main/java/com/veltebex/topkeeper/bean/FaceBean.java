/*
 * Plain holder for an image path and an int placeholder, both public fields.
 */
package com.veltebex.topkeeper.bean;

public class FaceBean {
	public String imagePath;
	public int placeHolder;//默认头像
}
