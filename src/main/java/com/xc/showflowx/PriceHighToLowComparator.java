package com.xc.showflowx;

import java.util.Comparator;
import java.util.Map;

//反序比较器 (从高到低)
class PriceHighToLowComparator implements Comparator<Map<String, Object>>{
    @Override
    public int compare(Map<String, Object> p1, Map<String, Object> p2) {
    	// A missing total counts as 0. Present values must be Long, or the cast fails.
    	Long total1 = p1.get("total")==null?0:(Long)p1.get("total");
    	Long total2 = p2.get("total")==null?0:(Long)p2.get("total");
        return total2.compareTo(total1);
    }
}
