/*
 * Carries one flight's details as plain strings: its number, planned and actual departure and
 * arrival times, start and end places, state and a success-rate value. Nothing is parsed or
 * checked, so times and rates keep whatever format they were set with. Serializable lets the bean
 * be passed as a whole between components.
 */
package cn.bravono.taxi.jiujiu.one.bean;

import java.io.Serializable;

public class FlightBean implements Serializable {
	/**
	 * Field name is spelled fightNO, and the getter and setter follow that spelling.
	 */
	private String fightNO;
	/**
	 * Planned and actual times are kept as separate strings, so a flight can hold a plan with no
	 * actual times yet.
	 */
	private String planStaTime;
	private String state;
	private String startAdd;
	private String endAdd;
	private String planEndTime;
	private String realityStaTime;
	private String realityEndTime;
	/**
	 * A rate kept as text; no range or unit is enforced here.
	 */
	private String succeRate;
	
	public String getSucceRate() {
		return succeRate;
	}

	public void setSucceRate(String succeRate) {
		this.succeRate = succeRate;
	}

	public String getStartAdd() {
		return startAdd;
	}

	public void setStartAdd(String startAdd) {
		this.startAdd = startAdd;
	}

	public String getEndAdd() {
		return endAdd;
	}

	public void setEndAdd(String endAdd) {
		this.endAdd = endAdd;
	}

	public String getRealityStaTime() {
		return realityStaTime;
	}

	public void setRealityStaTime(String realityStaTime) {
		this.realityStaTime = realityStaTime;
	}

	public String getRealityEndTime() {
		return realityEndTime;
	}

	public void setRealityEndTime(String realityEndTime) {
		this.realityEndTime = realityEndTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPlanStaTime() {
		return planStaTime;
	}

	public void setPlanStaTime(String planStaTime) {
		this.planStaTime = planStaTime;
	}

	public String getFightNO() {
		return fightNO;
	}

	public void setFightNO(String fightNO) {
		this.fightNO = fightNO;
	}

	public String getPlanEndTime() {
		return planEndTime;
	}

	public void setPlanEndTime(String planEndTime) {
		this.planEndTime = planEndTime;
	}

}
