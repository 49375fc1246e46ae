package com.ralviria.bfyy;

/**
 * 
 * 历史录像文件实体
 *
 */
public class RyhtFileInfo {
	public String fileName;// 文件名称
	public int size; // 文件大小

}
