/*
 * Stands in for a web browser's applet plug-in, which browsers no longer have. Not part of the
 * program: it does the browser's part for one applet and no more. Run it as a single source file:
 *
 *   java -cp <the applet's classes> stubs/AppletHost.java <applet class> <document base URL> [name=value ...]
 *
 * The name=value pairs are the applet's parameters; showDocument prints the URL it is given.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost {

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        URL documentBase = new URL(args[1]);
        Map<String, String> parameters = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] parameter = args[i].split("=", 2);
            parameters.put(parameter[0], parameter[1]);
        }
        // Of the browser's services, only showDocument does anything: it prints the URL.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, method, arguments) -> {
                    if (method.getName().equals("showDocument")) {
                        System.out.println("showDocument: " + arguments[0]);
                    }
                    return null;
                });
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return documentBase;
            }

            // Here the code base is the document base, while a browser gives the URL the applet's
            // classes were loaded from.
            public URL getCodeBase() {
                return documentBase;
            }

            public String getParameter(String name) {
                return parameters.get(name);
            }

            public AppletContext getAppletContext() {
                return context;
            }

            public void appletResize(int width, int height) {
            }
        });

        applet.init();
        applet.start();
        JFrame frame = new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.setSize(400, 150);
        frame.setVisible(true);
    }
}
