package com.library.common.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.library.common.gson.NullStringToEmptyAdapterFactory;

import java.io.Serializable;
import java.lang.reflect.Field;

public class BaseModel implements Serializable {

    /**
     * java对象转json字符串
     */
    public String getJSON(){
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory()).create();
        return gson.toJson(this);
    }

    /**
     * 重写类toString方法
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for (Field field : this.getClass().getFields()) {
            try {
                field.setAccessible(true);
                Object o = field.get(this);
                if(o!=null){
                    sb.append(String.format("%s = %s\n",field.getName(),o));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return  sb.toString();
    }
}
