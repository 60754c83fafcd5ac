package stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the device's OpenGL ES 1.x (Robolectric runs no GL). It draws nothing:
 * glGenTextures gives fresh texture names, glGetError gives GL_NO_ERROR, glGetString gives a
 * text, every other call does nothing.
 */
public class NullGL {

	public static GL10 create() {
		final int[] lastName = {0};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class},
				new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				switch (method.getName()) {
				case "glGenTextures":
					int[] names = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) {
						names[(Integer) args[2] + i] = ++lastName[0];
					}
					return null;
				case "glGetString":
				case "toString":
					return "GL stand-in (draws nothing)";
				case "equals":
					return proxy == args[0];
				default:
					// glGetError: GL_NO_ERROR (0)
					return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
				}
			}
		});
	}
}
