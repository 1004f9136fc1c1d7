package ai.theme.launcher;

public class Model {
}
