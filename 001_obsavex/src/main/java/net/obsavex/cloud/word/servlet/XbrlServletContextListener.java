/*
 * On web application shutdown, clears thread-local values from live threads by reflecting into
 * Thread's private threadLocals map. Only values whose class name contains "cglib" and whose class
 * loader is the shutting-down thread's context loader are removed; startup only prints a message.
 */
package net.obsavex.cloud.word.servlet;

import java.lang.reflect.Field;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class XbrlServletContextListener implements ServletContextListener {
	  public void contextDestroyed(ServletContextEvent event) {
		  // A null thread means every active thread is scanned.
		  cleanupThreadLocals(null, "cglib",	Thread.currentThread().getContextClassLoader());
	  }

	  public void contextInitialized(ServletContextEvent event) {
		  System.out.println("Initializing XBRL FrameworkServlet 'XbrlServletContextListener'");
	  }
	  
	  public static void cleanupThreadLocals(Thread th, String classNameFilter, ClassLoader loader) {
		  	Thread[] threads;
		    if (th != null) {
		      threads = new Thread[1];
		      threads[0] = th;
		    } else {
		      // activeCount is an estimate, and enumerate fills at most the array length; slots
		      // left empty stay null and are skipped by the instanceof check below.
		      threads = new Thread[Thread.activeCount()];
		      Thread.enumerate(threads);
		    }
		    for (int i = 0; i < threads.length; i++) {
		      Thread thread = threads[i];
		      try {
		        if ((thread instanceof Thread)) {
			          Class clz;
			          // Walks up from the thread's class to java.lang.Thread, where threadLocals
			          // is declared, so Thread subclasses are handled too.
			          for (clz = thread.getClass(); (clz != null) && (clz != Thread.class);	clz = clz.getSuperclass());
			          if (clz != null) {
			            Field localField = clz.getDeclaredField("threadLocals");
			            localField.setAccessible(true);
			            Object obj = localField.get(thread);
			            if (obj != null) {
			              Field tableField = obj.getClass().getDeclaredField("table");
			              tableField.setAccessible(true);
			              // This is the map's entry array; each non-null slot is an entry whose
			              // value field holds the thread-local's value.
			              Object[] table = (Object[])tableField.get(obj);

			              for (int j = 0; j < table.length; j++) {
			                if (table[j] != null) {
			                  Field valueField = table[j].getClass().getDeclaredField("value");
			                  if (valueField != null) {
			                    valueField.setAccessible(true);
			                    Object value = valueField.get(table[j]);
			                    if (value != null) {
			                      boolean remove = true;

			                      // Both filters must pass, and a null filter or loader skips its
			                      // test, so with both null every value is removed. The name match
			                      // is case-sensitive: "cglib" does not match "CGLIB".
			                      if ((classNameFilter != null) && (value.getClass().getName().indexOf(classNameFilter) == -1)) {
			                        remove = false;
			                      }
			                      if ((loader != null) && (value.getClass().getClassLoader() != loader)) {
			                        remove = false;
			                      }
			                      if (remove) {
			                        // Nulling the slot drops the entry without rehashing the map.
			                        table[j] = null;
			                      }
			                    }
			                  }
			                }
			              }
			            }
			          }
		        }
		      } catch (IllegalAccessException e) {
		        e.printStackTrace();
		      } catch (SecurityException e) {
		        e.printStackTrace();
		      }
		      catch (NoSuchFieldException e) {
		        e.printStackTrace();

		        // On a missing field, lists the thread class's own declared fields to show what
		        // reflection found instead.
		        Field[] tmpFields = thread.getClass().getDeclaredFields();

		        System.out.println(new StringBuilder().append("Fields available for ").append(thread.getClass().getName()).append(": ").toString());
		        for (int j = 0; j < tmpFields.length; j++) {
		          System.out.println(tmpFields[j].getName());
		        }
		        System.out.println();
		      }
		    }
	}
}
