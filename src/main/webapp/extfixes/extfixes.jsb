<?xml version="1.0" encoding="UTF-8"?>
<project name="extfixes">
    <target name="scuiplatextfixes">
        <include name="ext-fixes.js"/>
    </target>
</project>
