/*
 * Runtime-retained field annotation whose value BaseModel reads as the JSON key in place of the
 * field name.
 */
package com.qihoo.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定字段在Json中对应的键名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {
	
	public String value();

}
