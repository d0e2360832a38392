/*
 * Draws a hit emblem on the server: a ring of coloured dust with a diagonal stroke through its
 * centre. The emblem sits at half the target's height, in the plane facing the hit direction.
 * Radius, particle total, size and colour are read from config on each call.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Faiz 踢击命中纹章粒子效果
 *
 * <p>在被击中实体处生成由圆环与一条斜线组成的纹章，半径、粒子数、大小与颜色取自配置。
 */
public final class FaizKickParticles {

    private FaizKickParticles() {}

    private static double symbolRadius() { return HenshinConfig.getFaizSymbolRadius(); }
    private static int symbolParticleCount() { return HenshinConfig.getFaizSymbolParticleCount(); }
    private static float symbolParticleSize() { return (float) HenshinConfig.getFaizSymbolParticleSize(); }
    private static Vector3f symbolColor() {
        int r = HenshinConfig.getFaizSymbolColorRed();
        int g = HenshinConfig.getFaizSymbolColorGreen();
        int b = HenshinConfig.getFaizSymbolColorBlue();
        // Config channels are 0–255; dividing by 255 maps them to the 0–1 range that dust colour
        // expects, e.g. 255 becomes 1.0.
        return new Vector3f(r / 255f, g / 255f, b / 255f);
    }
    private static DustParticleOptions symbolDust() {
        return new DustParticleOptions(symbolColor(), symbolParticleSize());
    }

    /**
     * 在目标实体处产生撞击纹章
     */
    public static void spawnHitSymbol(ServerLevel level, LivingEntity target, Vec3 hitFromDir) {
        // 纹章中心位于实体半身高度
        Vec3 targetCenter = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // 纹章面朝向击中方向
        Vec3 normal = hitFromDir.normalize();
        spawnHitSymbolAt(level, targetCenter, normal);
    }

    private static void spawnHitSymbolAt(ServerLevel level, Vec3 center, Vec3 normal) {
        // 获取与 normal 正交的切平面坐标系
        Vec3 up = new Vec3(0, 1, 0);
        // 若 normal 与 up 接近平行，换用别的参考向量
        if (Math.abs(normal.dot(up)) > 0.9) up = new Vec3(1, 0, 0);
        Vec3 tangent = normal.cross(up).normalize();
        // tangent and bitangent are unit vectors perpendicular to normal and to each other,
        // spanning the emblem's plane.
        Vec3 bitangent = tangent.cross(normal).normalize();

        // Seventy percent of the particles go to the ring and the rest to the stroke; a total of
        // 20 gives 14 and 6.
        int arcParts = (int)(symbolParticleCount() * 0.7);
        int slashParts = symbolParticleCount() - arcParts;

        // 弧（近似圆，构成纹章外圈）
        for (int i = 0; i < arcParts; i++) {
            double ang = (double) i / arcParts * Math.PI * 2;
            double r = symbolRadius();
            double wx = center.x + tangent.x * Math.cos(ang) * r + bitangent.x * Math.sin(ang) * r;
            double wy = center.y + tangent.y * Math.cos(ang) * r + bitangent.y * Math.sin(ang) * r;
            double wz = center.z + tangent.z * Math.cos(ang) * r + bitangent.z * Math.sin(ang) * r;
            level.sendParticles(symbolDust(), wx, wy, wz, 1, 0, 0, 0, 0);
        }

        // 穿过中心的斜线
        Vec3 slashDir = tangent.add(bitangent).normalize();
        double slashLen = symbolRadius() * 0.85;
        for (int i = 0; i < slashParts; i++) {
            // Spreads the particles evenly from -slashLen to +slashLen. With 6 particles, i=0
            // lands at -slashLen and i=5 at +slashLen; a single particle sits at the centre, which
            // also avoids dividing by zero.
            double t = (-1 + 2 * (slashParts > 1 ? (double) i / (slashParts - 1) : 0.5)) * slashLen;
            double wx = center.x + slashDir.x * t;
            double wy = center.y + slashDir.y * t;
            double wz = center.z + slashDir.z * t;
            level.sendParticles(symbolDust(), wx, wy, wz, 1, 0, 0, 0, 0);
        }
    }
}
