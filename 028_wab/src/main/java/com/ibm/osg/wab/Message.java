package com.ibm.osg.wab;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Message {
		// get the message resource
		private static ResourceBundle messages = 
				ResourceBundle.getBundle("com.ibm.osg.wab.resources.messages"); 

		public static String getString(String key) {
			try {
				return  messages.getString(key);
			} catch (MissingResourceException e) {
				// A missing key is printed as the key itself rather than failing.
				return key;
			}
		}
		
		public static String getString(String key, String arg)	{
			// format the message and place the arg value in the message
			return getString(key, new Object[] {arg});
		}

		public static String getString(String key, Object[] args)	{
			// format the message and place the args values in the message
			if (args == null)
				return getString(key);
			else {
				// MessageFormat treats apostrophes in the message text as quoting, and {n} as
				// argument slots.
				MessageFormat messageFormat =
					new MessageFormat(getString(key));
				return messageFormat.format(args);
			}
		}
		
		// print message utils
		public static void print(String key) {
			System.out.println(getString (key));
		}

		public static void print(String key, String arg)	{
			print(key, new Object[] {arg});
		}
		
		public static void print(String key, String arg1, String arg2) {
			print(key, new Object[] {arg1, arg2});
		}

		public static void print(String key, Object[] args) {
			System.out.println(getString(key, args));
		}
	}
