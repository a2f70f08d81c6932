package zalmerio.eye.util;

import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;

/** Creates configured objects: by class name, or from an element whose classKey attribute names the class. */
public class Configurator
{
	public static Object createInstance(String classKey)
	{
		return ClassResourceManager.createObject(classKey);
	}

	public static Object createInstance(Element elem)
	{
		// A missing classKey attribute gives an empty string, which is passed on as is.
		return createInstance(elem.getAttribute("classKey"));
	}
}
