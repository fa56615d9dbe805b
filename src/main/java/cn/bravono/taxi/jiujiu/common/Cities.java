/*
 * City is a record that Gson fills from JSON keys named like its fields. Its equals compares all
 * eight fields, with null-safe checks on the three strings. PinyinCompare orders cities by their
 * capital string, so a list can be sorted with it.
 */
package cn.bravono.taxi.jiujiu.common;

import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class Cities {
	public static class City {
		@SerializedName("id")
		public int id;
		@SerializedName("isRun")
		public int isRun;
		@SerializedName("name")
		public String name;
		@SerializedName("pid")
		public int pid;
		@SerializedName("longitude")
		public long longitude;
		@SerializedName("latitude")
		public long latitude;
		@SerializedName("adminCode")
		public String adminCode;
		@SerializedName("capital")
		public String capital;

		public City() {
		}

		public City(int id, int isRun, String name, int pid, long longitude,
				long latitude, String adminCode, String capital) {
			super();
			this.id = id;
			this.isRun = isRun;
			this.name = name;
			this.pid = pid;
			this.longitude = longitude;
			this.latitude = latitude;
			this.adminCode = adminCode;
			this.capital = capital;
		}

		/**
		 * Requires the exact same class, so an instance of a subclass never equals a City. A null
		 * string field matches only another null.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			City other = (City) obj;
			if (adminCode == null) {
				if (other.adminCode != null)
					return false;
			} else if (!adminCode.equals(other.adminCode))
				return false;
			if (capital == null) {
				if (other.capital != null)
					return false;
			} else if (!capital.equals(other.capital))
				return false;
			if (id != other.id)
				return false;
			if (isRun != other.isRun)
				return false;
			if (latitude != other.latitude)
				return false;
			if (longitude != other.longitude)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (pid != other.pid)
				return false;
			return true;
		}

	}

	public static ArrayList<City> getCities(int i) {

		return null;

	}

	/**
	 * 按拼音进行排序的比较
	 * 
	 */
	public static class PinyinCompare implements Comparator<City> {

		/**
		 * Re-encodes each capital as GB2312 and reads the bytes back as ISO-8859-1, which maps
		 * each byte to one char. String.compareTo then compares the GB2312 byte sequences, and
		 * GB2312 orders its common hanzi by pinyin. Plain ASCII keeps its values: "A" against "B"
		 * compares 0x41 to 0x42 and returns negative.
		 */
		public int compare(City o1, City o2) {
			// 简体中文情况下使用----拼音排序进行比较
			int flag = 0;
			try {
				String str1 = new String(o1.capital.getBytes("GB2312"),
						"ISO-8859-1");
				String str2 = new String(o2.capital.getBytes("GB2312"),
						"ISO-8859-1");
				flag = str1.compareTo(str2);
			} catch (Exception e) {
				e.printStackTrace();
				// If the conversion throws, the Collator for Locale.CHINA decides the order
				// instead.
				flag = Collator.getInstance(Locale.CHINA)
						.compare(o1.capital, o2.capital);
			}
			return flag;
		}
	}
}
