/*
 * Ordered list of AbaronPropertyDesc entries, one per described bean property.
 */
package com.evbetra.abaron.service.util.bean;

import java.util.ArrayList;

public class AbaronBeanDesc extends ArrayList {

}
