/*
 * Builds two dice-shaped 3D groups from a bundled OBJ cube model and animates one of them when it
 * is rolled. LoadModel reads the model, colours its meshes and places them at one of two fixed
 * screen positions. The constructor wraps two loaded copies in the dice1 and dice2 groups.
 * DiceRoll then runs a spin and a hop on the chosen group. When the spin ends, a short final
 * rotation runs whose angle and axis depend on the requested face value.
 */
package LanreNia;

import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.obj.ObjModelImporter;

import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import javafx.animation.RotateTransition;
import javafx.animation.TranslateTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.util.Duration;

/**
 * The dice1 and dice2 groups are the scene nodes a caller adds to its scene and later passes to
 * DiceRoll by their DICE1 or DICE2 selector.
 */
public class DiceObject3d {

    public Group dice1;
    public Group dice2;

    /**
     * Selector values passed to LoadModel, getMeshGroup and DiceRoll; any other value matches
     * neither branch in those methods.
     */
    public static int DICE1 = 1;
    public static int DICE2 = 2;

    // LoadModel (int dicenum) -- Загрузка 3D куба с применением материалов. Возвращаемое значение MeshView[]
    // dicenum - для какого кубика задавать положение (DICE1 или DICE2)
    private MeshView[] LoadModel(int dicenum){
        // A new importer is used on each call, so every call yields its own MeshView instances
        // that can sit in a separate Group.
        ObjModelImporter objImporter = new ObjModelImporter();
        try {
            // The path has no leading slash, so it is resolved relative to this class's package
            // directory.
            URL modelUrl = this.getClass().getResource("resources/cube.obj");
            objImporter.read(modelUrl);
        }
        catch (ImportException e) {
            e.printStackTrace();
        }

        // define materials
        PhongMaterial mat1 = new PhongMaterial(new Color(0, 0, 0, 1));
        PhongMaterial mat2 = new PhongMaterial(new Color(1, 1, 1, 1));
        // get all meshes from OBJ file
        MeshView[] mv = objImporter.getImport();

        // Both dice share Y=100, Z=400 and a scale of 20 and differ only in X (350 for DICE1, 280
        // for DICE2). A selector other than DICE1 or DICE2 returns the meshes untransformed and
        // without materials.
        if (dicenum==DICE1){
            Arrays.stream(mv).forEach(it->{
                it.setTranslateX(350);
                it.setTranslateY(100);
                it.setTranslateZ(400);
                it.setScaleX(20);
                it.setScaleY(20);
                it.setScaleZ(20);
            });
            // These indexes assume the OBJ yields at least four meshes: the first gets white, the
            // next three black.
            mv[0].setMaterial(mat2);
            mv[1].setMaterial(mat1);
            mv[2].setMaterial(mat1);
            mv[3].setMaterial(mat1);
        }
        if (dicenum==DICE2){
            Arrays.stream(mv).forEach(it->{
                it.setTranslateX(280);
                it.setTranslateY(100);
                it.setTranslateZ(400);
                it.setScaleX(20);
                it.setScaleY(20);
                it.setScaleZ(20);
            });
            mv[0].setMaterial(mat2);
            mv[1].setMaterial(mat1);
            mv[2].setMaterial(mat1);
            mv[3].setMaterial(mat1);
        }
        return mv;
    }

    /**
     * Both groups are loaded with the same selector, so both share that selector's position.
     */
    public DiceObject3d(int dicenumber) {
        dice1 = new Group(LoadModel(dicenumber));
        dice2 = new Group(LoadModel(dicenumber));
    }

    /**
     * Returns null for any selector other than DICE1 or DICE2.
     */
    public Group getMeshGroup(int dicenum){
        if (dicenum==DICE1){return dice1;}
        else if (dicenum==DICE2){return dice2;}
        else {return null;}
    }

    /*
    DiceRoll (int dicenum, int dicescorenumber) -- Анимация броска и остановка с нужным значением
    int dicenum, int dicescorenumber
    dicenum - какой куб кидаем
    dicescorenumber - на какой грани должен остановиться
    */

    public void DiceRoll(int dicenum, int dicescorenumber){
        // Three random components build the axis for the main spin, so each roll tumbles
        // differently.
        Random rand = new Random();
        float minX = 1;
        float maxX = 50;
        float number1 = rand.nextFloat() * (maxX - minX) * minX;
        float number2 = rand.nextFloat() * (maxX - minX) + minX;
        float number3 = rand.nextFloat() * (maxX - minX) - minX;

        RotateTransition rt;
        if (dicenum == DICE1) {
            // Any selector other than DICE1 animates dice2.
            rt = new RotateTransition(Duration.millis(800), dice1);
        }
        else {
            rt = new RotateTransition(Duration.millis(800), dice2);
        }
        rt.setCycleCount(1);
        rt.setFromAngle(0);
        // 1080 degrees is three full turns in 800 ms.
        rt.setToAngle(1080);
        rt.setAxis(new Point3D(number1,number2,number3));
        double tz = dice1.getTranslateZ();

        TranslateTransition tt;
        if (dicenum == DICE1) {
            tt = new TranslateTransition(Duration.millis(500), dice1);
        }
        else {
            tt = new TranslateTransition(Duration.millis(500), dice2);
        }
        tt.setFromZ(tz);
        tt.setToZ(tz - 100);
        // Two cycles with auto-reverse lift the die 100 units toward negative Z and bring it back,
        // taking 1000 ms in total, so the hop outlasts the 800 ms spin.
        tt.setCycleCount(2);
        tt.setAutoReverse(true);
        tt.play();

        rt.play();
        // Only after the spin completes does the face-setting rotation start, so the two rotations
        // never overlap.
        rt.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                RotateTransition rtf;
                if (dicenum == DICE1) {
                    rtf = new RotateTransition(Duration.millis(200), dice1);
                }
                else {
                    rtf = new RotateTransition(Duration.millis(200), dice2);
                }
                rtf.setCycleCount(1);
                rtf.setFromAngle(0);

                // Each face value from 1 to 6 picks a fixed end angle and axis; for example, 3
                // turns the die 90 degrees about X, and 6 turns it -90 degrees about Y. Other
                // values set neither angle nor axis before play.
                switch(dicescorenumber) {
                    case 1:
                    rtf.setToAngle(90);
                    rtf.setAxis(new Point3D(0,1,0));
                    break;
                    case 2:
                        rtf.setToAngle(360);
                        rtf.setAxis(new Point3D(1,0,0));
                        break;
                    case 3:
                        rtf.setToAngle(90);
                        rtf.setAxis(new Point3D(1,0,0));
                        break;
                    case 4:
                        rtf.setToAngle(-90);
                        rtf.setAxis(new Point3D(1,0,0));
                        break;
                    case 5:
                        rtf.setToAngle(180);
                        rtf.setAxis(new Point3D(1,0,0));
                        break;
                    case 6:
                        rtf.setToAngle(-90);
                        rtf.setAxis(new Point3D(0,1,0));
                        break;
                }
                rtf.play();
            }
        });
    }
}
