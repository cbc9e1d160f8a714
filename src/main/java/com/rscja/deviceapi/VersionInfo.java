/*
 * Returns a fixed version string for this module's interface.
 */
package com.rscja.deviceapi;

/**
 * @info 获取当前模块接口的版本
 */
public class VersionInfo {
	/**
	 * 获取当前模块接口版本
	 */
    public static String getVersion() {
    	return "ver20180918";
    }
}
