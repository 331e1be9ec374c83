/*
 * Holds one price-comparison line's material object, its key, its description, the purchase entry
 * content and the quantity. All values are fixed at construction.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 比价行的物料及物料描述
 */
public class MateriaIdAndMaterialdes {

	private final DynamicObject material;

	/**
	 * The material is kept both as an object and as its key, so one may be null while the other is
	 * set.
	 */
	private final Long materialPk;

	private final String materialDes;

	private final String purEntryContent;

	private final BigDecimal qty;

	public MateriaIdAndMaterialdes(DynamicObject material, Long materialPk, String materialDes, String purEntryContent,
			BigDecimal qty) {
		this.material = material;
		this.materialPk = materialPk;
		this.materialDes = materialDes;
		this.purEntryContent = purEntryContent;
		this.qty = qty;
	}
}
