/*
 * Looks up a generated resource id by reflection on the package's R class: finds the nested class
 * whose name after '$' equals type, such as "drawable", then reads its static int field name.
 * Anything not found gives 0.
 */
package com.norratia.android;

public class Util {
	
	public static int getResourceIdByName(String pkg, String type, String name) {

        int ident = 0;

        try {
            Class<?>[] classes = Class.forName(pkg + ".R").getClasses();
            Class<?> desireClass = null;
            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(type)) {
                    desireClass = classes[i];
                    break;
                }
            }
            if (desireClass != null)
                ident = desireClass.getField(name).getInt(desireClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ident;
    }

}
