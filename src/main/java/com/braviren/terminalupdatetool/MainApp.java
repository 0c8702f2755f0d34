package com.braviren.terminalupdatetool;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The update tool's start: loads the window from /fxml/Scene.fxml, whose controller is FXMLController.
 */
public class MainApp extends Application {

    /**
     * JavaFX calls start on its application thread after launch; the leading slash resolves
     * Scene.fxml from the classpath root.
     */
    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("/fxml/Scene.fxml"));
        stage.setTitle("Terminal Update Tool");
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        // Returns only when the JavaFX application exits.
        launch(args);
    }
}
