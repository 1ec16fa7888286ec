package com.dalrovex.utils;

/**
 * One-dimensional Kalman filter in which every "matrix" is a scalar. predict advances the
 * estimate, and correct blends in a measurement.
 */
public class KalmanFilter {
    public KalmanFilter(double mnoise, double pnoise, double init) {
        // Identity observation, transition and control models, with initial error covariance 1.
        this(mnoise, pnoise, init, 1.0, 1.0, 1.0, 1.0);
    }

    public KalmanFilter(double mnoise, double pnoise, double init, double observationModel, double transitionModel, double controlModel, double covariance) {
        this.processNoise = pnoise;
        this.measurementNoise = mnoise;
        this.measurementMatrix = observationModel;
        this.transitionMatrix = transitionModel;
        this.controlMatrix = controlModel;
        this.errorCovariance = covariance;
        this.estimate = init;
    }

    private double estimate;
    private double errorCovariance;
    private double measurementNoise;
    private double processNoise; // Process Noise (Q)
    private double measurementMatrix; // Observation Model (Z)
    private double transitionMatrix; // Transition Model (T)
    private double controlMatrix; // Control Model (U)

    public void correct(double z) {
        double n = 1.0f;
        double pHt = this.errorCovariance * this.measurementMatrix; //pHt = P*ObservationModel(transposed == same)
        // Example with H=1, P=1, R=1: K = 1/(1+1) = 0.5, so the estimate moves halfway toward z.
        double K = pHt / (this.measurementMatrix * pHt + this.measurementNoise); // K = pHt * (H*P*ObservationModel+R)^(-1)
        double innovation = (z - (this.estimate * this.measurementMatrix)); //innovation = sensorValue - ObservationModel * estimationValue
        this.estimate = this.estimate + K * innovation; //x = x + K * innovation
        // Continuing the example, P becomes (1 - 0.5*1)*1 = 0.5. Each correction shrinks P while
        // K*H < 1.
        this.errorCovariance = (n - (K * this.measurementMatrix)) * this.errorCovariance; //P = (I-K*ObservationModel)*P
    }

    public void predict(double u) {
        //u = controlUpdate
        double x = (this.transitionMatrix * this.estimate) + (this.controlMatrix * u); //x = TransitionModel * x + ControlModel * controlUpdate
        // With T=1 the covariance grows by exactly Q on each predict, e.g. 0.5 + Q.
        this.errorCovariance = (this.transitionMatrix * this.errorCovariance * this.transitionMatrix) + this.processNoise; //P = TransitionModel * P * TransitionModel + ProcessNoise
        this.estimate = x;
    }

    public double getEstimate() {
        return this.estimate;
    }
}
