/*
 * A fixed catalog of token packages, each pairing a numeric id with string resources for its title
 * and description, a price and the number of tokens granted. free_tokens is the only package with
 * zero price and zero tokens.
 */
package com.galvitix.mbilliard.purchase;

import com.galvitix.billiards.pool.R;

public enum CoinsPackage
{
	free_tokens(0, R.string.shop_package_tapjoy_title, R.string.shop_package_tapjoy_description,
				0.00f, 0),
	starter_token_pack(1, R.string.shop_package_starter_title, R.string.shop_package_starter_description,
					   0.99f, 20),
	standard_token_pack(2, R.string.shop_package_standard_title, R.string.shop_package_standard_description,
						1.99f, 50),
	advance_token_pack(3, R.string.shop_package_advanced_title, R.string.shop_package_advanced_description,
					   2.99f, 150),
	mega_token_pack(4, R.string.shop_package_mega_title, R.string.shop_package_mega_description,
					3.99f, 300);

    public float price = 0f;
	public int title = -1;
	public int description = -1;
	public int tokensCount = 0;
	public int packageId;

	/**
	 * The parameters arrive in the order id, title, description, price, count, which differs from
	 * the field order, so each one is assigned by name.
	 */
	CoinsPackage(int packageId, int title, int description, float price, int tokensCount)
	{
        this.description = description;
		this.price = price;
		this.title = title;
		this.tokensCount = tokensCount;
		this.packageId = packageId;
    }
}
