// Stand-in for FML's mod loading (host): constructs each @Mod class with its mod bus and
// container, then posts common setup.
package net.neoforged.fml;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public class ModLoader {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static boolean loaded;

    public static synchronized void loadMods() throws Exception {
        if (loaded) {
            return;
        }
        loaded = true;
        for (URL modFile : ModList.modFiles().keySet()) {
            // Mod classes are looked for in class path folders; the stand-in reads no mod jars.
            if (!"file".equals(modFile.getProtocol())) {
                continue;
            }
            Path root = Path.of(modFile.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    if (isModClass(file)) {
                        String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                        Class<?> modClass = Class.forName(name);
                        ModContainer container = ModList.get().getModContainerById(modClass.getAnnotation(Mod.class).value());
                        // Requires this exact constructor; FML also accepts other parameter lists,
                        // such as none or one with a Dist.
                        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.getEventBus(), container);
                    }
                }
            }
        }
        for (ModContainer container : ModList.get().getMods()) {
            container.getEventBus().post(new FMLCommonSetupEvent());
        }
    }

    /** Reads the class's annotations without loading it, so mixin classes stay unloaded. */
    private static boolean isModClass(Path file) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = Files.newInputStream(file)) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        return node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(a -> MOD_ANNOTATION.equals(a.desc));
    }
}
