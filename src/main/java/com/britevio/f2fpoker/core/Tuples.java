/*
 * Groups two to five values in small serializable holders, each larger tuple extending the next
 * smaller one. A Tuple5 can therefore be used wherever a Tuple2, Tuple3 or Tuple4 with the same
 * leading types is expected, and the static factories infer the type arguments from their
 * arguments.
 */
package com.britevio.f2fpoker.core;

import java.io.Serializable;

/**
 * Small serializable value groups; they travel inside DeviceMessage, so their contents must be
 * serializable too.
 */
public class Tuples {

    public static class Tuple2<T1, T2> implements Serializable {
        /**
         * The fields are public and can be reassigned, so the getters always return whatever the
         * fields hold at that moment.
         */
        public T1 t1;
        public T2 t2;

        public Tuple2(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        public T1 getT1() {
            return t1;
        }

        public T2 getT2() {
            return t2;
        }
    }

    /**
     * Its t1 and t2 live in the Tuple2 part, so serializing it writes the inherited fields as well
     * as t3.
     */
    public static class Tuple3<T1, T2, T3> extends Tuple2<T1, T2> {
        public T3 t3;

        public Tuple3(T1 t1, T2 t2, T3 t3) {
            super(t1, t2);
            this.t3 = t3;
        }

        public T3 getT3() {
            return t3;
        }
    }

    public static class Tuple4<T1, T2, T3, T4> extends Tuple3<T1, T2, T3> {
        public T4 t4;

        public Tuple4(T1 t1, T2 t2, T3 t3, T4 t4) {
            super(t1, t2, t3);
            this.t4 = t4;
        }

        public T4 getT4() {
            return t4;
        }
    }

    public static class Tuple5<T1, T2, T3, T4, T5> extends Tuple4<T1, T2, T3, T4> {
        public T5 t5;

        public Tuple5(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5) {
            super(t1, t2, t3, t4);
            this.t5 = t5;
        }

        public T5 getT5() {
            return t5;
        }
    }

    /**
     * Spares the caller the type arguments: tuple2("a", 1) gives a Tuple2<String, Integer>.
     */
    public static <T1, T2> Tuple2<T1, T2> tuple2(T1 t1, T2 t2) {
        return new Tuple2<T1, T2>(t1, t2);
    }

    public static <T1, T2, T3> Tuple3<T1, T2, T3> tuple3(T1 t1, T2 t2, T3 t3) {
        return new Tuple3<T1, T2, T3>(t1, t2, t3);
    }

    public static <T1, T2, T3, T4> Tuple4<T1, T2, T3, T4> tuple4(T1 t1, T2 t2, T3 t3, T4 t4) {
        return new Tuple4<T1, T2, T3, T4>(t1, t2, t3, t4);
    }

    public static <T1, T2, T3, T4, T5> Tuple5<T1, T2, T3, T4, T5> tuple5(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5) {
        return new Tuple5<T1, T2, T3, T4, T5>(t1, t2, t3, t4, t5);
    }
}
