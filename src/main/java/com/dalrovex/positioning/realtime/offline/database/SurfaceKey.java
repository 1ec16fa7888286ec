/*
 * Identifies a surface by beacon, surface type and floor and serves as the HashMap key in
 * SurfaceIndex; equals and hashCode use the same three fields, so equal keys hash alike.
 */
package com.dalrovex.positioning.realtime.offline.database;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

class SurfaceKey {
	private final static Logger logger = LoggerFactory.getLogger(SurfaceKey.class);

	BeaconIdentifier beacon;
	SurfaceType type;
	double floor;

	SurfaceKey(BeaconIdentifier beacon, SurfaceType type, double floor) {
		this.beacon = beacon;
		this.type = type;
		this.floor = floor;
	}

	@Override
	public boolean equals(Object o) 
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SurfaceKey that = (SurfaceKey) o;

		// Double.compare treats 0.0 and -0.0 as different floors and NaN as equal to itself,
		// matching doubleToLongBits in hashCode.
		if (Double.compare(that.floor, floor) != 0) return false;
		if (!beacon.equals(that.beacon)) return false;
		return type == that.type;

	}

	@Override
	public int hashCode() 
	{
		int result = beacon.hashCode();
		result = 31 * result + type.hashCode();
		long temp = Double.doubleToLongBits(floor);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
}
