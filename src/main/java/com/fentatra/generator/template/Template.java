package com.fentatra.generator.template;

import java.io.File;

/** A Dev VM template: a named, versioned disk image. */
public final class Template {
    /** The template's name. */
    public final String name;

    /** The template's version. */
    public final String version;

    /** The template's .vdi.xz disk image; the unpacked .vdi lies beside it. */
    public final File file;

    /** Creates a template. */
    public Template(String name, String version, File file) {
        this.name = name;
        this.version = version;
        this.file = file;
    }
}
