/*
 * Parses one day's weather from a JSON object into typed fields and derives display text and
 * colors from them. The constructor first resets every number to Float.MAX_VALUE and the type to
 * unknown, so any section missing from the JSON leaves that sentinel in place. It then reads city,
 * country and date, then the atmosphere and daytime forecast, the real-time reading when the date
 * is today, and finally units and wind. The type code taken from the feed indexes the parallel
 * weather_desc and weather_color tables, and getters such as getTypeDesc, getTypeColor,
 * getWindDirDesc and getTempDes turn the stored values into output.
 */
package com.draviria.weather;

import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class KiwiWeather {
	// image type
	public static final int PPYWeatherTypeSunny = 0x0;
	public static final int PPYWeatherTypePartlyCloudy = 0x1;
	public static final int PPYWeatherTypeMostlyCloudy = 0x2;
	public static final int PPYWeatherTypeDrizzle = 0x3;
	public static final int PPYWeatherTypeThundershowers = 0x4;
	public static final int PPYWeatherTypeShowers = 0x5;
	public static final int PPYWeatherTypeSnowShowers = 0x6;
	public static final int PPYWeatherTypeSnow = 0x7;
	public static final int PPYWeatherTypeSleet = 0x8;
	public static final int PPYWeatherTypeFoggy = 0x9;
	public static final int PPYWeatherTypeHaze = 0xA;
	public static final int PPYWeatherTypeDust = 0xB;
	public static final int PPYWeatherTypeWindy = 0xC;
	public static final int PPYWeatherTypeUnknown = -1;

	/**
	 * One color per type code, in the same order as weather_desc; both tables hold 13 entries.
	 */
	public static final int[] weather_color = { -945847, -9779508,
			-9779508, -6700786, -12959652, -6700786, -10176545,
			-10176545, -10176545, -7563317, -1461960, -1461960,
			-7563317 };
 
	public static final String[] weather_desc = { "Sunny", "Partly Cloudy",
			"Mostly Cloudy", "Drizzle", "Thunder Showers", "Showers",
			"Snow Showers", "Snow", "Sleet", "Foggy", "Haze", "Dust", "Windy" };

	/**
	 * Eight compass labels 45 degrees apart, clockwise from north; getWindDirDesc picks one by
	 * sector.
	 */
	public static final String[] PPY_WEATHER_WIND_DIRECTION_DESCRIPTION = {
			"N", "NE", "E", "ES", "S", "SW", "W", "WN" };

	/**
	 * The constructor's resetData replaces this 0 with PPYWeatherTypeUnknown before any JSON is
	 * read.
	 */
	private int type = 0;
	private float humidity;
	private float visibility;

	private float realTimeTemp;
	private float highTemp;
	private float lowTemp;
	private float windDirection;
	private float windSpeed;
	private String city;
	private String country;
	private String typeDesc;
	private String tempUnit;
	private String speedUnit;
	private Date date;
	private int typeColor;
	private String windDirDesc;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getHumidity() {
		return humidity;
	}

	public void setHumidity(float humidity) {
		this.humidity = humidity;
	}

	public float getVisibility() {
		return visibility;
	}

	public void setVisibility(float visibility) {
		this.visibility = visibility;
	}

	public float getRealTimeTemp() {
		return realTimeTemp;
	}

	public void setRealTimeTemp(float realTimeTemp) {
		this.realTimeTemp = realTimeTemp;
	}

	public float getHighTemp() {
		return highTemp;
	}

	public void setHighTemp(float highTemp) {
		this.highTemp = highTemp;
	}

	public float getLowTemp() {
		return lowTemp;
	}

	public void setLowTemp(float lowTemp) {
		this.lowTemp = lowTemp;
	}

	public String getTempDes() {
		// Casts truncate toward zero, so low 12.7 and high 20.2 with unit "°F" give "12°F-20°F"; a
		// temperature still at the Float.MAX_VALUE sentinel casts to Integer.MAX_VALUE.
		return new StringBuilder().append((int) lowTemp).append(tempUnit)
				.append("-").append((int) highTemp).append(tempUnit)
				.toString();
	}

	public float getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(float windDirection) {
		this.windDirection = windDirection;
	}

	public float getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(float windSpeed) {
		this.windSpeed = windSpeed;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * A description from the feed wins; otherwise the text comes from the weather_desc entry for
	 * the current type, or is empty for an unknown type.
	 */
	public String getTypeDesc() {
		if (LangUtils.isNotEmpty(this.typeDesc))
			return typeDesc;
		else if (type != PPYWeatherTypeUnknown)
			return weather_desc[type];
		else
			return "";
	}

	public void setTypeDesc(String typeDesc) {
		this.typeDesc = typeDesc;
	}

	public String getTempUnit() {
		return tempUnit;
	}

	public void setTempUnit(String tempUnit) {
		this.tempUnit = tempUnit;
	}

	public String getSpeedUnit() {
		return speedUnit;
	}

	public void setSpeedUnit(String speedUnit) {
		this.speedUnit = speedUnit;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getTypeColor() {
		// Computed from the current type on each call, giving 0 when the type is unknown.
		return (type != PPYWeatherTypeUnknown) ? weather_color[type] : 0;
	}

	public void setTypeColor(int typeColor) {
		this.typeColor = typeColor;
	}

	public String getWindDirDesc() {
		// Float.MAX_VALUE is the reset sentinel meaning no wind data was read, which yields an
		// empty label.
		if (this.windDirection != Float.MAX_VALUE) {
			// Adding half a sector centers each 45-degree sector on its label: 350 becomes 372.5,
			// wraps to 12.5, divides to 0.28 and truncates to index 0, "N"; 100 gives 122.5 / 45 =
			// 2.7, index 2, "E".
			float windDir = windDirection + 22.5F;

			// Repeated subtraction wraps any reading of 337.5 or more back below 360, keeping the
			// index for non-negative input within 0 to 7.
			while (windDir >= 360.0F) {
				windDir -= 360.0F;
			}
			windDir /= 45.0F;
			return LangUtils.getEnumObj(PPY_WEATHER_WIND_DIRECTION_DESCRIPTION,
					(int) windDir);
		}

		return "";
	}

	public void setWindDirDesc(String windDirDesc) {
		this.windDirDesc = windDirDesc;
	}

	@Override
	public String toString() {
		return super.toString()
				+ LangUtils
						.format(" city: %s, country: %s, wind:%s ,typedesc:%s, realTimeTemp:%f",
								this.city, this.country, this.getWindDirDesc(),
								this.getTypeDesc(), this.getRealTimeTemp());
	}

	public int typeImageId() {
		if (type != PPYWeatherTypeUnknown) {
			return 0;
		} else {
			return 0;
		}
	}

	private void resetData() {
		// Float.MAX_VALUE marks a number as not supplied; other methods test for it rather than
		// for zero, since zero is a real reading.
		type = PPYWeatherTypeUnknown;
		humidity = Float.MAX_VALUE;
		visibility = Float.MAX_VALUE;
		realTimeTemp = Float.MAX_VALUE;
		highTemp = Float.MAX_VALUE;
		lowTemp = Float.MAX_VALUE;
		windDirection = Float.MAX_VALUE;
		windSpeed = Float.MAX_VALUE;
		city = null;
		country = null;
		typeDesc = null;
		tempUnit = null;
		speedUnit = null;
		date = null;
	}

	@SuppressWarnings("unused")
	private void convertUnitd() {
		// Only the exact unit "F" triggers conversion, and temperatures still at the sentinel are
		// left alone so they keep meaning not supplied.
		if (tempUnit.equals("F")) {
			tempUnit = "℃";
			if (realTimeTemp != Float.MAX_VALUE)
				realTimeTemp = ftoc(realTimeTemp);

			if (highTemp != Float.MAX_VALUE)
				highTemp = ftoc(highTemp);

			if (lowTemp != Float.MAX_VALUE)
				lowTemp = ftoc(lowTemp);
		}
	}

	private float ftoc(float f) {
		// 0.55556 approximates 5/9: 212 becomes 180 × 0.55556, about 100.0.
		return (f - 32.0F) * 0.55556F;
	}

	public KiwiWeather(JSONObject jsonDict) {
		// Resetting first makes every field absent from the JSON hold its sentinel instead of a
		// stale or zero value.
		resetData();
		this.city = WebUtils.getJsonString(jsonDict, "city", "");
		this.country = WebUtils.getJsonString(jsonDict, "country", "");

		String dateString = WebUtils.getJsonString(jsonDict, "date", "");
		if (LangUtils.isNotEmpty(dateString)) {
			// The single "d" accepts both one- and two-digit days, such as "2024-03-5".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d");
			Date parseDate = null; 
			try {
				parseDate = sdf.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Moving to the start of the day lets the real-time check below compare dates with
			// equals regardless of time of day.
			this.date = LangUtils.cc_dateByMovingToBeginningOfDay(parseDate);
		}

		JSONObject dict = WebUtils.getJsonObject(jsonDict, "atmosphere");
		if (dict != null) {

			// A missing key inside a present atmosphere object gives 0.0, while a missing object
			// leaves the Float.MAX_VALUE sentinel.
			this.humidity = (float) WebUtils.getJsonDouble(dict, "humidity", 0.0);
			this.visibility = (float) WebUtils.getJsonDouble(dict, "visibility", 0.0);
		}

		dict = WebUtils.getJsonObject(jsonDict, "daytemp");
		if (dict != null) {
			this.typeDesc = WebUtils.getJsonString(dict, "desc", "");
			this.highTemp = (float) WebUtils.getJsonDouble(dict, "high", 0.0);
			this.lowTemp = (float) WebUtils.getJsonDouble(dict, "low", 0.0);
			// A missing icon gives 0, which is PPYWeatherTypeSunny.
			this.type = WebUtils.getJsonInt(dict, "icon", 0);
		}

		// real-time values only apply to today's forecast
		if ((date != null)
				&& date.equals(LangUtils
						.cc_dateByMovingToBeginningOfDay(new Date()))) {
			// Real-time values override the daytime ones only when a non-empty description is
			// present; an icon of -1 or a missing icon keeps the daytime type, and without this
			// block realTimeTemp stays at the sentinel.
			dict = WebUtils.getJsonObject(jsonDict, "rttemp");
			String des = WebUtils.getJsonString(dict, "desc", "");
			if (LangUtils.isNotEmpty(des)) {
				this.typeDesc = des;
				int icon = WebUtils.getJsonInt(dict, "icon", -1);
				if (icon != -1)
					this.type = icon;

				this.realTimeTemp = (float) WebUtils.getJsonDouble(dict, "temp", 0.0);
			}
		}

        dict = WebUtils.getJsonObject(jsonDict, "units");
		if (dict != null) {
			this.tempUnit = WebUtils.getJsonString(dict, "temperature", "");
			this.speedUnit = WebUtils.getJsonString(dict, "speed", "");
		} else {
			// Without a units object the values are taken as Fahrenheit and miles per hour.
			this.tempUnit = "F";
			this.speedUnit = "mph";
		}

		dict = WebUtils.getJsonObject(jsonDict, "wind");

		if (dict != null) {
			// getWindDirDesc reads this value as degrees on a 360 circle.
			this.windDirection = (float) WebUtils.getJsonDouble(dict, "direction", 0.0);
			this.windSpeed = (float) WebUtils.getJsonDouble(dict, "speed", 0.0);
		}

		// Only the bare "F" gets the degree sign; any other unit string is kept as the feed sent
		// it.
		if (tempUnit.equals("F"))
			tempUnit = "°F";
	}
}
