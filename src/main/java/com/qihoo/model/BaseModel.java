/*
 * Fills a model's public fields from a JSONObject by reflection while the JSONObject constructor
 * runs. For each public field, declared or inherited, that is not static final, the key is the
 * SerializedName value or else the field name. Primitives and Strings are read with org.json opt
 * methods. Nested objects become BaseModel subclasses through their JSONObject constructor, arrays
 * become lists of such subclasses, and anything else goes to the overridable UnKnownType hook.
 * Failures are logged per field and the loop moves on.
 */
package com.qihoo.model;

import android.database.Cursor;
import android.util.Log;

import com.qihoo.persistence.AbsTableEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseModel extends AbsTableEntity {

	public BaseModel() {
	}

	public BaseModel(Cursor cursor) {
	}
	
	
	public BaseModel(JSONObject fromJSONObject)
	{
		// This runs inside the superclass constructor, before subclass field initializers; a
		// subclass field with an explicit initializer is assigned again afterwards and loses the
		// JSON value.
		CopyValue(BaseModel.this.getClass(),BaseModel.this,fromJSONObject);
	}
 
	@SuppressWarnings("unchecked")
	private void CopyValue(Class<?> cls,BaseModel baseclass,JSONObject fromJSONObject)
	{	
		 // The try sits inside the loop, so an exception skips only the current field.
		 for(Field field: cls.getFields())
	     { 	
				if (excludeField(field)) {
					continue;
				}
				
	        	String fname = getFieldName(field);
	        	Class<?> type = field.getType();
	        	Object value=null;
	        	field.setAccessible(true);
	        	try
	        	{
		        	if (type.equals(int.class)) { 
		        		field.setInt(baseclass,fromJSONObject.optInt(fname));
		        	} else if (type.equals(long.class)) {
		        		field.setLong(baseclass, fromJSONObject.optLong(fname));
		        	} else if (type.equals(byte.class)) {
		        		// Narrowing casts wrap: a JSON 300 stored in a byte becomes 300 - 256 =
		        		// 44, and 70000 in a short becomes 4464.
		        		field.setByte(baseclass, (byte)fromJSONObject.optInt(fname));
		        	} else if (type.equals(float.class)) {
		        		field.setFloat(baseclass, (float)fromJSONObject.optDouble(fname, 0));
		        	} else if (type.equals(double.class)) {
		        		field.setDouble(baseclass, fromJSONObject.optDouble(fname, 0));
		        	} else if (type.equals(boolean.class)) {
		        		field.setBoolean(baseclass, fromJSONObject.optBoolean(fname));
		        	} else if (type.equals(char.class)) {
		        		field.setChar(baseclass, (char)fromJSONObject.optInt(fname));
		        	} else if (type.equals(short.class)) {
		        		field.setShort(baseclass, (short)fromJSONObject.optInt(fname));
		        	} else {
		        		if (type.equals(String.class)) {
		        			value=fromJSONObject.optString(fname);
		        		} else {
		        		Object optValue=fromJSONObject.opt(fname);
		        		// A missing key leaves the field at its current value.
		        		if (optValue==null) {
		        			continue;
						}
		        		if (optValue instanceof JSONObject) {
		        			if (BaseModel.class.isAssignableFrom(field.getType())) {
								// Needs a public constructor taking JSONObject; without one,
								// NoSuchMethodException is logged and the field is skipped.
								Constructor<? extends BaseModel> constructor=(Constructor<? extends BaseModel>) field.getType().getConstructor(JSONObject.class);
								BaseModel newinstance;
									newinstance = constructor.newInstance(optValue);
									value=newinstance;
							}else {
								value=UnKnownType(field.getType(),field.get(baseclass),optValue);
								if (value==null) {
									continue;
								}
							}
		        		}else if (optValue instanceof JSONArray) {
		        			// A null list means the field is not a List of BaseModel subclasses,
		        			// or building it failed; the hook then gets a chance.
		        			List<BaseModel> list=parseJsonArrayToList(cls,type,field,(JSONArray)optValue);
		        			if (list!=null) {
		        				field.set(baseclass, list);
		        				continue;
							}else {
			        			value=UnKnownType(field.getType(),field.get(baseclass),optValue);
			        			if (value==null) {
									continue;
								}
								
							}
		        			
		        		}else {
		        			// Other values, such as JSONObject.NULL or a number for a
		        			// non-primitive field, go to the hook, and the field is left
		        			// unchanged.
		        			UnKnownType(field.getType(),field.get(baseclass),optValue);
		        			continue;
						}
		        		}
		        		field.set(baseclass, value);
					}
	        	}catch(IllegalAccessException e){
					Log.e("wlc", "CopyValue:"+cls.getName()+"|"+e.getMessage());
					e.printStackTrace();	
	        	}catch(InstantiationException e){
	        		Log.e("wlc", "CopyValue:"+cls.getName()+"|"+e.getMessage());
					e.printStackTrace();
	        	}catch(NoSuchMethodException e){
	        		Log.e("wlc", "CopyValue:"+cls.getName()+"|"+e.getMessage());
					e.printStackTrace();
	        	}catch(IllegalArgumentException e){
	        		Log.e("wlc", "CopyValue:"+cls.getName()+"|"+e.getMessage());
					e.printStackTrace();
	        	}catch(InvocationTargetException e){
	        		Log.e("wlc", "CopyValue:"+cls.getName()+"|"+e.getMessage());
					e.printStackTrace();
	        	}
	        	catch(Exception e)
	        	{
	        		Log.e("wlc", "CopyValue:"+cls.getName()+"|"+e.getMessage());
	        		e.printStackTrace();
	        	}
	     }
	}
	
	

	/**
	 * 针对Json转成对象时有些类型是无法识别且无法针对某些类进行特殊转换，可由继承类者进行特定处理
	 * @param CurretntType 当前类类型
	 * @param currentValue 当前类值
	 * @param JsonValue Json转换值
	 */
	protected Object UnKnownType(Class<?> CurretntType, Object currentValue,Object JsonValue)
	{
		// Returning null leaves the field unchanged; a subclass returns the value to store for
		// nested objects or arrays it can convert.
		return null;
	}
	
	private String getFieldName(Field field)
	{
		SerializedName sname=field.getAnnotation(SerializedName.class);
		if (sname==null) {
			return field.getName();
		}
		return sname.value();
	}
	
	@SuppressWarnings("unchecked")
	private List<BaseModel> parseJsonArrayToList( Class<?> parseCls, Class<?> currentType , Field currentField ,JSONArray array)
	{
		try {
			if (currentType instanceof Class) {
				if (List.class.isAssignableFrom(currentType)) {
					Type type = currentField.getGenericType();
					if (type instanceof ParameterizedType) {
						ParameterizedType ptype = (ParameterizedType) type;
						Type[] tps=ptype.getActualTypeArguments();
						Class<?> actualClass;
						if (!(tps[0] instanceof Class<?>)) {
							// When the element type is a type variable, the first type argument of
							// the runtime class's generic superclass is used; for example, List<T>
							// declared in Page<T> and read into ItemPage extends Page<Item> yields
							// Item.
							Type supperType=parseCls.getGenericSuperclass();
							ParameterizedType superptype=(ParameterizedType) supperType;
							actualClass=(Class<?>) superptype.getActualTypeArguments()[0];
						}else {
							actualClass=(Class<?>) tps[0];
						}
						if (BaseModel.class.isAssignableFrom(actualClass)) {
							// The field's declared type itself is instantiated, so it must be a
							// concrete list with a no-argument constructor such as ArrayList; a
							// field declared as List fails here and the method returns null.
							List<BaseModel> list=(List<BaseModel>) currentType.newInstance();
							BaseModel baseModel=null;
							for (int i = 0; i < array.length(); i++) {
								Constructor<BaseModel> constructor=(Constructor<BaseModel>) actualClass.getConstructor(JSONObject.class);
								baseModel=(BaseModel) constructor.newInstance(array.optJSONObject(i));
								list.add(baseModel);
							}
							return list;
						}
						
					}
				}
			}
		} catch (Exception e) {
			Log.e("wlc", "parseJsonArrayToList:"+currentType.getName()+";"+currentField.getName()+"|"+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	protected boolean excludeField(Field field)
	{
		int mod=field.getModifiers();
		// Only fields that are both static and final are skipped; subclasses can override this to
		// exclude more.
		if (Modifier.isFinal(mod)&&Modifier.isStatic(mod)) {
			return true;
		}
		
		
		return false;
	}
}
