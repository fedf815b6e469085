/*
 * Wraps each remote operation as a method that posts its own name and arguments through web.post,
 * picking the target URL out of the varargs by position. Every method funnels into call, which
 * removes the target element and sends the rest in their original order. Most methods take the
 * target as the last argument; GetJihuaForSearch takes it as the second-to-last.
 */
package com.project.clgl.bll;

import com.project.clgl.utility.web;

import java.util.ArrayList;
import java.util.List;

/**
 * 材料业务：每个方法把自己的名字和参数发给目标地址（参数中的服务器地址），返回服务器的答复。
 * Overloads differ only in the number of arguments, so each method takes them as they come. A
 * failed call gives "-1", never null.
 */
public class Materia {

	/**
	 * Copies every element except the one at targetIndex, keeping their order, so the server
	 * receives the remaining arguments as p0, p1 and so on.
	 */
	private String call(String method, int targetIndex, String[] p) {
		List<String> args = new ArrayList<String>();
		for (int i = 0; i < p.length; i++) {
			if (i != targetIndex) {
				args.add(p[i]);
			}
		}
		// With no arguments, or only one for GetJihuaForSearch, targetIndex is -1 and
		// p[targetIndex] throws ArrayIndexOutOfBoundsException before any request is made.
		return web.post(p[targetIndex], method, args.toArray(new String[0]));
	}

	public String GetSwtichUsers(String... p) {
		return call("GetSwtichUsers", p.length - 1, p);
	}

	public String GetMainJh(String... p) {
		return call("GetMainJh", p.length - 1, p);
	}

	public String CzJh(String... p) {
		return call("CzJh", p.length - 1, p);
	}

	public String GetJihua(String... p) {
		return call("GetJihua", p.length - 1, p);
	}

	/** The filter text comes after the target. */
	public String GetJihuaForSearch(String... p) {
		// For (a, T, f) the index is 1, so the request goes to T with p0=a and p1=f.
		return call("GetJihuaForSearch", p.length - 2, p);
	}

	public String GetJihuaInfo(String... p) {
		return call("GetJihuaInfo", p.length - 1, p);
	}

	public String Cz(String... p) {
		return call("Cz", p.length - 1, p);
	}

	public String GetXj(String... p) {
		return call("GetXj", p.length - 1, p);
	}

	public String GetXjInfoDetail(String... p) {
		return call("GetXjInfoDetail", p.length - 1, p);
	}

	public String CzXjInfo(String... p) {
		return call("CzXjInfo", p.length - 1, p);
	}

	public String GetXunjia(String... p) {
		return call("GetXunjia", p.length - 1, p);
	}

	public String GetXjInfo(String... p) {
		return call("GetXjInfo", p.length - 1, p);
	}

	public String XjCz(String... p) {
		return call("XjCz", p.length - 1, p);
	}

	public String GetYanshou(String... p) {
		return call("GetYanshou", p.length - 1, p);
	}

	public String GetYanShouInfo(String... p) {
		return call("GetYanShouInfo", p.length - 1, p);
	}

	public String GetYanshoulist(String... p) {
		return call("GetYanshoulist", p.length - 1, p);
	}

	public String GetYanshouList(String... p) {
		return call("GetYanshouList", p.length - 1, p);
	}

	public String GetYanShouInfoDetail(String... p) {
		return call("GetYanShouInfoDetail", p.length - 1, p);
	}

	public String AddYanshou(String... p) {
		return call("AddYanshou", p.length - 1, p);
	}

	public String GetZyFl(String... p) {
		return call("GetZyFl", p.length - 1, p);
	}

	public String GetClbyZyLb(String... p) {
		return call("GetClbyZyLb", p.length - 1, p);
	}

	public String GetYsDw(String... p) {
		return call("GetYsDw", p.length - 1, p);
	}

	public String GetYsDwDatalately(String... p) {
		return call("GetYsDwDatalately", p.length - 1, p);
	}

	public String GetFF(String... p) {
		return call("GetFF", p.length - 1, p);
	}

	public String GetFFInfo(String... p) {
		return call("GetFFInfo", p.length - 1, p);
	}

	public String Getffdwcl(String... p) {
		return call("Getffdwcl", p.length - 1, p);
	}

	public String fafang(String... p) {
		return call("fafang", p.length - 1, p);
	}

	public String GetLyDw(String... p) {
		return call("GetLyDw", p.length - 1, p);
	}

	public String GetFFJh(String... p) {
		return call("GetFFJh", p.length - 1, p);
	}

	public String GetKucun(String... p) {
		return call("GetKucun", p.length - 1, p);
	}

	public String GetClInfo(String... p) {
		return call("GetClInfo", p.length - 1, p);
	}

	public String GetClCount(String... p) {
		return call("GetClCount", p.length - 1, p);
	}
}
